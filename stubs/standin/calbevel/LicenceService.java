/*
 * Stands in for the Calbevel licence service (https://secure.vendor.example/licenseactivatorWS.asmx):
 * it refuses every Activate request as an invalid licence key, and shows what it refused.
 */
package standin.calbevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Usage: LicenceService [--port N (443)] [--dir DIR (target/licence)]
 * <p>
 * At start it makes a new certificate for secure.vendor.example with keytool (DIR/licence.p12)
 * and the trust store for the phone's JVM (DIR/licence-trust.p12), and prints the options that
 * JVM needs; the shared hosts file src/test/resources/hosts points the host name at this machine.
 */
public class LicenceService {

    static final String HOST = "secure.vendor.example";
    static final String PASSWORD = "standin";

    private final HttpsServer https;
    /** The refused requests, one line each. */
    public final List<String> refused = Collections.synchronizedList(new ArrayList<String>());
    /** The trust store that the phone's JVM takes as javax.net.ssl.trustStore. */
    public final File trustStore;

    public static void main(String[] args) throws Exception {
        int port = 443;
        String dir = "target/licence";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--dir")) {
                dir = args[i + 1];
            } else {
                throw new IllegalArgumentException("usage: LicenceService [--port N] [--dir DIR]");
            }
        }
        LicenceService s = new LicenceService(new File(dir), port);
        System.out.println("The phone's JVM: -Djdk.net.hosts.file=src/test/resources/hosts -Djavax.net.ssl.trustStore="
                + s.trustStore.getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    public LicenceService(File dir, int port) throws Exception {
        dir.mkdirs();
        File keys = new File(dir, "licence.p12");
        File cert = new File(dir, "licence.crt");
        trustStore = new File(dir, "licence-trust.p12");
        keys.delete();
        cert.delete();
        trustStore.delete();
        keytool("-genkeypair", "-keystore", keys.getPath(), "-alias", "licence", "-keyalg", "EC", "-validity", "30",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST);
        keytool("-exportcert", "-keystore", keys.getPath(), "-alias", "licence", "-file", cert.getPath());
        keytool("-importcert", "-noprompt", "-keystore", trustStore.getPath(), "-alias", "licence", "-file", cert.getPath());

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/licenseactivatorWS.asmx", this::refuse);
        https.start();
        System.out.println("Calbevel licence service (refuses every key) on https://" + HOST + ":" + port
                + "/licenseactivatorWS.asmx");
    }

    public void stop() {
        https.stop(0);
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        Collections.addAll(cmd, args);
        Collections.addAll(cmd, "-storetype", "PKCS12", "-storepass", PASSWORD);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = readAll(p.getInputStream());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + new String(out, StandardCharsets.UTF_8));
        }
    }

    private void refuse(HttpExchange ex) throws java.io.IOException {
        String shown;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element body = IntegrationServer.first(f.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
            Element r = IntegrationServer.first(IntegrationServer.first(body, "Activate"), "ActivationRequestToProcess");
            shown = "key " + IntegrationServer.text(r, "LicenseKey") + " phone " + IntegrationServer.text(r, "UniqeKeyOfRequestUnit")
                    + " (" + IntegrationServer.text(r, "NameOfRequestUnit") + ", " + IntegrationServer.text(r, "PhoneNumber") + ")";
        } catch (Exception e) {
            shown = "unreadable request: " + e.getMessage();
        }
        refused.add(shown);
        System.out.println("Activate refused: " + shown);
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server was unable to process request. ---&gt; "
                + "No vaild licensekey</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(500, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
