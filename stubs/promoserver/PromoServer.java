/*
 * Stand-in for the cross-promotion ad server: an HTTPS file server on 127.0.0.1:443 that serves
 * the folder named by the system property promo.dir (stubs/promo-sample without it). A path
 * ending in /GetWaterfall answers <folder>/<waterfallType>.json; any other path answers the file
 * at that path under the folder; a missing file gets 404. Its key store is the PKCS12 file that
 * javax.net.ssl.trustStore names, so the client trusts it.
 */
package promoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PromoServer {

    private static HttpsServer server;

    /**
     * Starts the server once per JVM; later calls do nothing.
     */
    public static synchronized void Start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", PromoServer::Serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void Serve(HttpExchange _exchange) throws IOException {
        File folder = new File(System.getProperty("promo.dir", "stubs/promo-sample"));
        String path = _exchange.getRequestURI().getPath();
        File file = path.toLowerCase().endsWith("/getwaterfall")
                ? new File(folder, QueryValue(_exchange.getRequestURI().getQuery(), "waterfallType") + ".json")
                : new File(folder, path);
        if (!file.isFile()) {
            _exchange.sendResponseHeaders(404, -1);
            _exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        _exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = _exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String QueryValue(String _query, String _name) {
        if (_query != null) {
            for (String pair : _query.split("&")) {
                if (pair.startsWith(_name + "=")) return pair.substring(_name.length() + 1);
            }
        }
        return "";
    }
}
