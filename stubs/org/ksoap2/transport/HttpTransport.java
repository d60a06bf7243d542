/*
 * Stand-in for kSOAP2's org.ksoap2.transport.HttpTransport (J2ME), which no registry
 * serves: posts the envelope to the URL over HTTP(S) and reads the answer into it.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransport {

    /** Keep the request and answer text in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    private String url;
    private volatile HttpURLConnection connection;

    public HttpTransport(String url) {
        this.url = url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Breaks off the call in progress, if any. */
    public void reset() {
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        envelope.write(request);
        requestDump = debug ? new String(request.toByteArray(), "UTF-8") : null;
        responseDump = null;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        int status;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            OutputStream out = c.getOutputStream();
            request.writeTo(out);
            out.close();
            status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new IOException("Error in HTTP operation: " + e);
        } finally {
            connection = null;
        }
        if (debug) {
            responseDump = new String(answer.toByteArray(), "UTF-8");
        }
        // 500 carries a SOAP fault; any other failure has no envelope to read
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new IOException("Error in HTTP operation: status " + status);
        }
        envelope.parse(new ByteArrayInputStream(answer.toByteArray()));
    }
}
