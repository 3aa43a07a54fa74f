/*
 * Stand-in for the web server that hosts the code base, which is outside this project. The JDK's own
 * com.sun.net.httpserver server does the work. Run it with java from the project's root:
 *   java stubs/CodeBaseServer.java PORT FOLDER [KEYSTORE PASSWORD]    serves the files of FOLDER, 404 for others
 *   java stubs/CodeBaseServer.java PORT BASE_URL [KEYSTORE PASSWORD]  answers each request with a 302 to BASE_URL + path
 * Given a PKCS12 key store and its password, it serves HTTPS instead of HTTP. Port 0 takes a free port.
 */

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class CodeBaseServer {
    public static void main(String[] args) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server;
        if (args.length > 3) {
            char[] password = args[3].toCharArray();
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(KeyStore.getInstance(new File(args[2]), password), password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        String target = args[1];
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path);
            if (target.contains("://")) {
                exchange.getResponseHeaders().set("Location", URI.create(target).resolve(path.substring(1)).toString());
                exchange.sendResponseHeaders(302, -1);
            } else {
                Path file = Path.of(target, path);
                if (Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
            exchange.close();
        });
        server.start();
        String scheme = server instanceof HttpsServer ? "https" : "http";
        System.out.println("Listening on " + scheme + "://localhost:" + server.getAddress().getPort() + "/ for " + target);
    }
}
