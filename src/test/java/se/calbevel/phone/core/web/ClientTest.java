/*
 * Runs Client against local HttpServer instances on free ports, checking the result code passed to
 * webHandleCommandDone. The first server answers every request with a SOAP fault at HTTP 500. The
 * second relays every request to an IntegrationServer except GetKeyFiles, which gets the fault, so
 * an update hits a failure midway through its requests. update() registers the phone to the
 * server's port and runs one update.
 */
package se.calbevel.phone.core.web;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import se.calbevel.phone.TestPhone;
import se.calbevel.phone.core.data.Model;
import standin.calbevel.IntegrationServer;

public class ClientTest {

    /**
     * A SOAP 1.1 fault whose faultstring reports a wrong username or password.
     */
    private static final String FAULT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
            + "<faultcode>soap:Server</faultcode><faultstring>Server was unable to process request. ---&gt; "
            + "Username and/or Password is wrong</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>";

    @Test(timeout = 30000)
    public void aFaultOfTheIntegrationLayerGivesItsErrorCode() throws Exception {
        String address = TestPhone.start();
        final BlockingQueue<String> actions = new LinkedBlockingQueue<String>();
        // Port 0 lets the system choose a free port; update reads it back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/integrationlayer.asmx", ex -> {
            // Records each request's SOAPAction header, so the first action sent can be checked.
            actions.add(ex.getRequestHeaders().getFirst("SOAPAction"));
            byte[] fault = FAULT.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(500, fault.length);
            ex.getResponseBody().write(fault);
            ex.close();
        });
        server.start();
        try {
            assertEquals(Integer.valueOf(Client.RET_COULD_NOT_LOGIN), update(address, server, "nurse", "secret"));
            // poll() without a wait is enough here: update has already returned the result, so the
            // request was made.
            assertEquals("\"CalbevelIntegrationLayer/GetBasicFiles\"", actions.poll());
        } finally {
            server.stop(0);
        }
    }

    @Test(timeout = 30000)
    public void aKeyFileErrorOfAnUpdateStandsWhenTheTemporaryKeysComeAfterIt() throws Exception {
        String address = TestPhone.start();
        IntegrationServer standIn = new IntegrationServer("stubs/standin/calbevel/calbevel.txt", 0);
        final URL service = new URL("http://127.0.0.1:" + standIn.port() + "/integrationlayer.asmx");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Forwards the body to the IntegrationServer and copies back its status and body, using
        // the error stream for any status but 200.
        server.createContext("/integrationlayer.asmx", ex -> { // the stand-in's answers, but a fault for GetKeyFiles
            byte[] answer = FAULT.getBytes("UTF-8");
            int status = 500;
            if (!ex.getRequestHeaders().getFirst("SOAPAction").contains("GetKeyFiles")) {
                HttpURLConnection c = (HttpURLConnection) service.openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // The body is written before getResponseCode, which sends the request and waits
                // for the answer.
                c.getOutputStream().write(all(ex.getRequestBody()));
                status = c.getResponseCode();
                answer = all(status == 200 ? c.getInputStream() : c.getErrorStream());
            }
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        try { // basic files, then key files (lock 502), then temporary keys (lock 503)
            // The update must still end in RET_COULD_NOT_LOGIN, even though the temporary-key
            // request after the failed GetKeyFiles is answered normally.
            assertEquals(Integer.valueOf(Client.RET_COULD_NOT_LOGIN),
                    update(address, server, "anna", "ODFkYzliZGI1MmQwNGRjMjAwMzZkYmQ4MzEzZWQwNTU="));
        } finally {
            server.stop(0);
            standIn.stop();
        }
    }

    /** An update of the phone registered to the integration layer at the server, as user with password; its result. */
    private static Integer update(String address, HttpServer server, String user, String password) throws Exception {
        // The activation package is rewritten on each call, so every update targets the given
        // server's port.
        Model model = new Model(address, "1", false);
        model.setActivationPackage(TestPhone.activation(address, "Calbevel V6",
                "http://127.0.0.1:" + server.getAddress().getPort()));
        final BlockingQueue<Integer> done = new LinkedBlockingQueue<Integer>();
        Client client = new Client(new ClientListener() {
            public void webHandleCommandDone(int command, int result) { done.add(result); }
            public void webUpdateAlert(String text) { }
            public void webStartUpdate() { }
        }, model);
        // The password goes through the Model's SHA256Digest before it reaches the client.
        client.setCredentials(user, model.SHA256Digest(password));
        client.requestUpdate();
        // Gives null after 20 s without a result, so the caller's assertEquals fails instead of
        // hanging.
        return done.poll(20, TimeUnit.SECONDS);
    }

    private static byte[] all(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1 at the end of the stream.
        for (int n; (n = in.read()) >= 0; ) {
            b.write(n);
        }
        return b.toByteArray();
    }
}
