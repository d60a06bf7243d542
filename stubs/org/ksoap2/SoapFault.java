/*
 * Stand-in for kSOAP2's org.ksoap2.SoapFault (J2ME), which no registry serves:
 * a SOAP 1.1 Fault from the server, thrown by SoapSerializationEnvelope.getResponse().
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;
    public String detail;

    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "' detail: " + detail;
    }
}
