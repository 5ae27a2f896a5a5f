// Stand-in for the tracker server on 127.0.0.1: keeps the last settings and beacon per id and the
// short links, and prints each request.
package tracker;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TrackerServer {
    public final Map<String, JsonObject> settings = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> beacons = new ConcurrentHashMap<>();
    public final Map<String, String> shortLinks /* code to link */ = new ConcurrentHashMap<>();
    public volatile String reply /* instead of the JSON answer */;
    private final HttpServer server;

    private TrackerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/g/api/v1/", this::handle);
        server.start();
    }

    public static TrackerServer start(int port) throws IOException {
        return new TrackerServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject req = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        System.out.println("tracker: " + path + " " + req);
        JsonObject resp = new JsonObject();
        String uuid = null != req && req.has("uuid") ? req.get("uuid").getAsString() : null;
        boolean ok = null != uuid;
        if (ok && path.endsWith("/settings")) {
            settings.put(uuid, req);
        } else if (ok && path.endsWith("/beacon")) {
            beacons.put(uuid, req);
        } else if (ok && path.endsWith("/shorten") && req.has("url")) {
            String code = Integer.toString(shortLinks.size() + 1, 36);
            shortLinks.put(code, req.get("url").getAsString());
            resp.addProperty("url", url() + "/s/" + code);
        } else {
            ok = false;
        }
        resp.addProperty("ok", ok);
        byte[] body = (null == reply ? resp.toString() : reply).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
