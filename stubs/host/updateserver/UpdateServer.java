/*
 * Stand-in for the update server behind the app's fixed update URLs (https://updates.example/...):
 * a small HTTPS server on 127.0.0.1:443 that serves the files of one folder, the path's last part
 * naming the file. The Content-Type follows the file: an HTML page is text/html, else .json is
 * application/json and .apk is the Android package type. Its key and certificate are the
 * keystore that the build makes (target/updates.jks); the tests' JVM trusts that certificate and
 * maps the update host to this machine.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer implements AutoCloseable {
    private final HttpsServer server;
    private final Path folder;

    public UpdateServer(Path folder) throws Exception {
        this.folder = folder;
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file.toString(), body));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name, byte[] body) throws IOException {
        String sniffed = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
        if ("text/html".equals(sniffed))
            return sniffed;
        if (name.endsWith(".json"))
            return "application/json";
        if (name.endsWith(".apk"))
            return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
