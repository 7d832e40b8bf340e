/*
 * Routing for the stand-in servers in this folder: an https URL stream handler, set once in the JVM, that
 * opens http://127.0.0.1:<port>/<path> for a host that a stand-in serves on loopback. Any other https host
 * stays unreachable, as on a device without that server; nothing leaves this machine. The routes live in
 * system properties, so every Robolectric sandbox's copy of this class sees the same ones.
 */
package ir.telvinex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Loopback extends URLStreamHandler {
    private static final String ROUTE = "loopback.route.";

    static {
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new Loopback() : null);
        } catch (Error alreadySet) {
            // Set by another sandbox's copy of this class: the routes are shared through the properties.
        }
    }

    // Serves each path's body on a new loopback port and routes the host there.
    public static HttpServer serve(String host, Map<String, String> bodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bodies.forEach((path, body) -> server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }));
        server.start();
        System.setProperty(ROUTE + host, String.valueOf(server.getAddress().getPort()));
        return server;
    }

    // Makes the host unreachable again and stops its server.
    public static void stop(String host, HttpServer server) {
        System.clearProperty(ROUTE + host);
        server.stop(0);
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String port = System.getProperty(ROUTE + url.getHost());
        if (port == null) {
            throw new UnknownHostException(url.getHost());
        }
        return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
    }
}
