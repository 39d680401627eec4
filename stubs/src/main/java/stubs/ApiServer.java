/*
 * Serves two JSON pages on a port chosen at construction. init returns the store url only when the
 * query's v compares lower than the app's latest_version, part by part; for example, 1.0 against
 * 1.1 gives -1. It also returns live_view. gcm appends di to tokens and answers ok, or fail when
 * di is empty or missing. Any exception becomes a 500 response whose body is the exception text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the app maker's API server, which can't be reached here: it answers the apps'
 * init.php (version check and live tab) and gcm.php (push token) on 127.0.0.1. Its settings come
 * from api-server.properties and may be changed by the caller through settings.
 */
public class ApiServer {

    public final Properties settings = new Properties();
    /** The push tokens that gcm.php recorded, in order. */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-server.properties")) {
            settings.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/livetv/init.php", exchange -> answer(exchange, () -> init(query(exchange))));
        server.createContext("/livetv/gcm.php", exchange -> answer(exchange, () -> gcm(query(exchange))));
        server.start();
    }

    /** The address of one of its pages, such as "/livetv/init.php". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private String init(Map<String, String> query) throws JSONException {
        String app = query.get("ai");
        JSONObject answer = new JSONObject();
        boolean old = compareVersions(query.get("v"), settings.getProperty(app + ".latest_version", "0")) < 0;
        answer.put("url", old ? settings.getProperty(app + ".store_url", "") : "");
        answer.put("live_view", Integer.parseInt(settings.getProperty(app + ".live_view", "0")));
        return answer.toString();
    }

    private String gcm(Map<String, String> query) throws JSONException {
        String token = query.get("di");
        if (token == null || token.isEmpty()) {
            return new JSONObject().put("result", "fail").toString();
        }
        tokens.add(token);
        return new JSONObject().put("result", "ok").toString();
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private interface Page {
        String answer() throws Exception;
    }

    private static void answer(HttpExchange exchange, Page page) throws IOException {
        int status = 200;
        String body;
        try {
            body = page.answer();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
