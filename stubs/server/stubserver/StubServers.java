// Stand-in for the vendor's servers: one HTTPS server on port 443 of the address the hosts setting gives server.example (loopback), serving the recorder server and the mail proxy paths.
package stubserver;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * start() and stop() for tests, main() for a run by hand. The TLS key is stub-server.p12 (made by
 * build/stub-tls.sh) beside the trust store, or the file named by -Dstub.keystore.
 */
public final class StubServers {
    static final ObjectMapper JSON = JsonMapper.builder().enable(JsonReadFeature.ALLOW_TRAILING_COMMA).build();
    private static HttpsServer server;
    private static RecorderServer recorder;
    private static Properties settings;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-trust.p12"));
        String store = System.getProperty("stub.keystore", new File(trust.getAbsoluteFile().getParentFile(), "stub-server.p12").getPath());
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first, whose EC parameters fail SunJSSE's named-group setup: set that up without it.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        java.security.Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) java.security.Security.insertProviderAt(conscrypt, 1);
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("server.example"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        recorder = new RecorderServer();
        s.createContext("/api/act.cgi", recorder);
        s.createContext("/recorder/act.cgi", recorder);
        MailProxy mail = new MailProxy();
        s.createContext("/kokotime_mail/mailProxy", mail);
        s.createContext("/proxy/mailProxy", mail);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** The running recorder server, to look at what it stored. */
    public static RecorderServer recorder() {
        return recorder;
    }

    static synchronized String setting(String name) throws IOException {
        if (settings == null) {
            Properties p = new Properties();
            try (InputStream in = StubServers.class.getResourceAsStream("/crypto.properties")) {
                p.load(in);
            }
            settings = p;
        }
        return settings.getProperty(name, "");
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers up on the loopback address, port 443; outbox " + MailProxy.outbox().getAbsolutePath());
    }
}
