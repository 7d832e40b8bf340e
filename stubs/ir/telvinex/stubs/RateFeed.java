/*
 * Stand-in for the rate feed (rates.example), served on loopback through Loopback: answers
 * /Client/cache/currency_data.json with the feed that the run hands it, a JSON object whose "data" array
 * holds entries with ab, en, ty and ps (a list of {ts, bp, sp}).
 */
package ir.telvinex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

public final class RateFeed {
    public static final String HOST = "rates.example";

    private RateFeed() {}

    public static HttpServer start(String feed) throws IOException {
        return Loopback.serve(HOST, Map.of("/Client/cache/currency_data.json", feed));
    }
}
