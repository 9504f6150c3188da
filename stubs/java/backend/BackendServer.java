// Stand-in for the app's backend (three hosts that cannot be reached here): a small HTTP server on
// this machine with only the endpoints and fields the app calls. Its membership (licence) answer
// always refuses. What it receives is kept and can be read back from this object.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private final HttpServer server;
    private final Path templatesFile;
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public final List<String> membershipQueries = new CopyOnWriteArrayList<>();
    public final List<JSONObject> meetingUpdates = new CopyOnWriteArrayList<>();
    public final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    public final List<JSONObject> errors = new CopyOnWriteArrayList<>();
    public final List<JSONObject> alimtalkQueue = new CopyOnWriteArrayList<>();
    /** matchingId (campaign) -> msisdns stored under it */
    public final Map<String, List<String>> blockMatchings = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 at a free port; the templates come from the given JSON file (userId -> list). */
    public BackendServer(Path templatesFile) throws IOException {
        this.templatesFile = templatesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points all three of the app's hosts at this server. */
    public BackendServer pointAppHere() {
        for (String host : new String[]{"callbackpro.api.url", "callbackpro.alimtalk.url", "callbackpro.templates.url"}) {
            System.setProperty(host, url());
        }
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("PUT") && path.equals("/api/user/setUserToken")) {
                String userId = query.get("userId");
                if (userId == null || userId.isEmpty()) {
                    reply(exchange, 200, result(false, "userId is required"));
                    return;
                }
                tokens.put(userId, query.getOrDefault("token", ""));
                reply(exchange, 200, result(true, "token saved"));
            } else if (method.equals("GET") && path.equals("/api/user/available")) {
                membershipQueries.add(query.getOrDefault("userId", ""));
                reply(exchange, 200, result(false, "membership is not active"));
            } else if (method.equals("PUT") && path.equals("/api/meeting/updateNotificationSent")) {
                JSONObject update = require(new JSONObject(body), "userId", "meetingId");
                meetingUpdates.add(update);
                reply(exchange, 200, result(true, "updated"));
            } else if (method.equals("POST") && path.equals("/api/notification/sendToUser")) {
                notifications.add(require(new JSONObject(body), "userId", "title", "body"));
                reply(exchange, 200, result(true, "sent"));
            } else if (method.equals("POST") && path.equals("/api/error")) {
                errors.add(require(new JSONObject(body), "methodName", "errorMessage"));
                reply(exchange, 200, result(true, "recorded"));
            } else if (method.equals("POST") && path.startsWith("/api/block/matching/")) {
                String matchingId = path.substring("/api/block/matching/".length());
                String msisdn = require(new JSONObject(body), "msisdn").getString("msisdn");
                blockMatchings.computeIfAbsent(matchingId, k -> new CopyOnWriteArrayList<>()).add(msisdn);
                reply(exchange, 200, result(true, "saved"));
            } else if (method.equals("POST") && path.equals("/api/block/check")) {
                reply(exchange, 200, new JSONObject().put("results", blockResults(new JSONObject(body).getJSONArray("items"))));
            } else if (method.equals("POST") && path.equals("/api/ppurio/alimtalk/enqueue")) {
                alimtalkQueue.add(require(new JSONObject(body), "userId", "phoneNumber", "templateCode", "senderProfile", "messageType", "sendForm", "sendType"));
                reply(exchange, 200, result(true, "queued"));
            } else if (method.equals("GET") && path.equals("/api/templates")) {
                String userId = exchange.getRequestHeaders().getFirst("User-ID");
                if (userId == null || userId.isEmpty()) {
                    reply(exchange, 401, result(false, "User-ID header is required"));
                    return;
                }
                JSONObject all = new JSONObject(new String(Files.readAllBytes(templatesFile), StandardCharsets.UTF_8));
                JSONArray templates = all.optJSONArray(userId);
                reply(exchange, 200, result(true, "ok").put("templates", templates == null ? new JSONArray() : templates));
            } else {
                reply(exchange, 404, result(false, "no such endpoint: " + method + " " + path));
            }
        } catch (JSONException e) {
            reply(exchange, 400, result(false, e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private JSONArray blockResults(JSONArray items) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String msisdn = item.getString("msisdn");
            String campaignId = item.optString("campaignId", null);
            boolean blocked = false;
            for (Map.Entry<String, List<String>> matching : blockMatchings.entrySet()) {
                if ((campaignId == null || campaignId.equals(matching.getKey())) && matching.getValue().contains(msisdn)) {
                    blocked = true;
                }
            }
            results.put(new JSONObject().put("msisdn", msisdn).put("blocked", blocked));
        }
        return results;
    }

    private static JSONObject require(JSONObject request, String... fields) throws JSONException {
        for (String field : fields) {
            if (request.optString(field, "").isEmpty()) {
                throw new JSONException(field + " is required");
            }
        }
        return request;
    }

    private static JSONObject result(boolean success, String message) {
        try {
            return new JSONObject().put("success", success).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
