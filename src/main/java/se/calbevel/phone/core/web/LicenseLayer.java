/*
 * Sends a phone activation request to a fixed license web service over SOAP and maps the reply
 * into an ActivationPackage. The constructor builds the transport for that endpoint, and
 * requestActivation registers the request's type mapping, calls the Activate operation and copies
 * ten named response fields as strings. cancel resets that same transport.
 */
package se.calbevel.phone.core.web;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransport;

import se.calbevel.phone.core.util.FileLogger;

class LicenseLayer {

	// --- PRIVATE VARIABLES ---
	private static final String NAMESPACE = "http://secure.vendor.example/";
	/**
	 * Fixed endpoint with no setter, so every instance talks to the same service.
	 */
	private String endpointUrl = "https://secure.vendor.example/licenseactivatorWS.asmx";
	public HttpTransport httpTransport;
	public boolean debug = false;

	 // --- METHODS ---
    public LicenseLayer(){
        // Instantiate transport layer.
        httpTransport = new HttpTransport(endpointUrl);
        httpTransport.debug = debug;
    }
    
    public void cancel() {
    	if(httpTransport != null) {
    		httpTransport.reset();
    	}
    }

    /**
     * Logs on every call regardless of debug. Failures, including a failed field lookup or a null
     * field value, are logged and rethrown as declared.
     */
    public ActivationPackage requestActivation(PhoneActivationRequest request) throws Exception{

    	FileLogger.logMsg("requestActivation()", FileLogger.AREA_WEB, FileLogger.INFO);

    	// Construct a SOAP request.
    	Object resultRequestSOAP = null;
        SoapObject soapRequest = new SoapObject(LicenseLayer.NAMESPACE, "Activate");
        soapRequest.addProperty("ActivationRequestToProcess", request);

        // Put the completed request object in the SOAP envelope.
        // Make sure you include the setting dotNet = true flag.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);

        // Registers the request type under the license namespace before the request is written.
        request.register(envelope);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(soapRequest);

        try {
            // The SOAP action is the namespace followed directly by the operation name, since the
            // namespace already ends with a slash.
            httpTransport.call(LicenseLayer.NAMESPACE+"Activate", envelope);
            if (debug) {
        		FileLogger.logMsg(httpTransport.requestDump, FileLogger.AREA_XML, FileLogger.DETAILED);
				FileLogger.logMsg(httpTransport.responseDump, FileLogger.AREA_XML, FileLogger.DETAILED);
			}
            
            // Extract and return the response
            SoapObject response = (SoapObject)envelope.getResponse();

            ActivationPackage returnPackage = new ActivationPackage();

            // Every field is copied in its string form, including the flag, version and time
            // values.
            returnPackage.AutoLogoutTime = response.getProperty("AutoLogoutTime").toString();
            returnPackage.CashValidTime = response.getProperty("CashValidTime").toString();
            returnPackage.CustomerName = response.getProperty("CustomerName").toString();
            returnPackage.DatabaseIdentifier = response.getProperty("DatabaseIdentifier").toString();
            returnPackage.LicenseKeyValid = response.getProperty("LicenseKeyValid").toString();
            returnPackage.ProductName = response.getProperty("ProductName").toString();
            returnPackage.ProductType = response.getProperty("ProductType").toString();
            returnPackage.ProductVersion = response.getProperty("ProductVersion").toString();
            returnPackage.SystemVersion = response.getProperty("SystemVersion").toString();
            returnPackage.WebserviceURL = response.getProperty("WebserviceURL").toString();
            return returnPackage;
        }
        catch(Exception e) {
            FileLogger.logMsg(e.toString(), FileLogger.AREA_WEB, FileLogger.ERROR);
            FileLogger.logMsg("----------", FileLogger.AREA_XML, FileLogger.ERROR);
            throw e;
        }
    }
}
