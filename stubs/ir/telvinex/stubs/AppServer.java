/*
 * Stand-in for the app server (app-server.example), served on loopback through Loopback.
 * /Client/in_app_updates.json answers the in-app version that the run hands it. /Client/access3.json is a
 * version-expiry check that stays in force: this stand-in always refuses ({"access": false}).
 */
package ir.telvinex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

public final class AppServer {
    public static final String HOST = "app-server.example";

    private AppServer() {}

    public static HttpServer start(int inAppVersion) throws IOException {
        return Loopback.serve(HOST, Map.of(
                "/Client/access3.json", "{\"access\": false}",
                "/Client/in_app_updates.json", "{\"version\": " + inAppVersion + "}"));
    }
}
