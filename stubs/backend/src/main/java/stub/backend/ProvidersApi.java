/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the endpoints of the
 * app-wide providers. News come from seed.json; the kinds of road events from road_events.json;
 * road events the clients report live in memory, per taxi company (the X-TM-Key header), and
 * expire after backend.roadEvent.hours (default 2) hours.
 */
package stub.backend;

import static stub.backend.BackendServer.error;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One instance, made by register, serves all four paths through the synchronized handle, so the
 * shared event list and id counter change under one lock. handle reads the query and a POST's JSON
 * body, finds the client by X-Auth, dispatches on the path and always answers HTTP 200 with JSON,
 * with errors carried in the body. The only other path bound here falls to createRoadEvent, which
 * alone needs a known client. Expired events are dropped only when getRoadEvents is read.
 */
public class ProvidersApi {
    private final JsonObject seed;
    private final JsonArray roadEventTypes;
    /** token -> client of the session, null for an unknown token */
    private final Function<String, JsonObject> clients;
    private final long roadEventMillis = Long.getLong("backend.roadEvent.hours", 2L) * 3600_000L;
    private final List<JsonObject> roadEvents = new ArrayList<>();
    private long nextRoadEventId = 1;

    ProvidersApi(JsonObject seed, Function<String, JsonObject> clients) {
        this.seed = seed;
        this.clients = clients;
        try (Reader r = new InputStreamReader(ProvidersApi.class.getResourceAsStream("road_events.json"), StandardCharsets.UTF_8)) {
            roadEventTypes = JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("types");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves this part's endpoints on the server, each at /<methodName>. */
    static void register(HttpServer server, JsonObject seed, Function<String, JsonObject> clients) {
        ProvidersApi api = new ProvidersApi(seed, clients);
        for (String method : new String[]{"getNews", "getRoadEventTypes", "getRoadEvents", "createRoadEvent"}) {
            server.createContext("/" + method, api::handle);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject body = "POST".equals(ex.getRequestMethod())
                ? JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
        JsonObject client = clients.apply(ex.getRequestHeaders().getFirst("X-Auth"));
        String company = ex.getRequestHeaders().getFirst("X-TM-Key");
        JsonObject answer;
        switch (ex.getRequestURI().getPath().substring(1)) {
            case "getNews": answer = ok("news", news(q.get("news_ids"))); break;
            case "getRoadEventTypes": answer = ok("types", roadEventTypes.deepCopy()); break;
            case "getRoadEvents": answer = ok("events", roadEvents(company)); break;
            default: answer = client == null ? error(BackendServer.WRONG_AUTH, "wrong auth") : createRoadEvent(client, company, body);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The news of the given ids (comma-separated), all of them without ids. */
    private JsonArray news(String ids) {
        List<String> wanted = ids == null || ids.isEmpty() ? null : Arrays.asList(ids.split(","));
        JsonArray news = new JsonArray();
        for (JsonElement n : seed.getAsJsonArray("news")) {
            if (wanted == null || wanted.contains(n.getAsJsonObject().get("id").getAsString())) news.add(n.deepCopy());
        }
        return news;
    }

    /** The company's events not yet expired. */
    private JsonArray roadEvents(String company) {
        long now = System.currentTimeMillis();
        roadEvents.removeIf(e -> e.get("created").getAsLong() + roadEventMillis < now);
        JsonArray events = new JsonArray();
        for (JsonObject e : roadEvents) {
            if (e.get("company").getAsString().equals(String.valueOf(company))) events.add(e.deepCopy());
        }
        return events;
    }

    private JsonObject createRoadEvent(JsonObject client, String company, JsonObject body) {
        if (body == null || !body.has("type_id") || !body.has("lat") || !body.has("lon")) {
            return error(BackendServer.BAD_PARAMS, "type_id, lat and lon required");
        }
        boolean known = false;
        for (JsonElement t : roadEventTypes) known |= t.getAsJsonObject().get("id").equals(body.get("type_id"));
        if (!known) return error(BackendServer.NOT_FOUND, "unknown road event type");
        JsonObject event = new JsonObject();
        event.addProperty("id", nextRoadEventId++);
        for (String key : new String[]{"type_id", "lat", "lon", "comment"}) {
            if (body.has(key)) event.add(key, body.get(key));
        }
        event.add("client_id", client.get("client_id"));
        event.addProperty("company", String.valueOf(company));
        event.addProperty("created", System.currentTimeMillis());
        roadEvents.add(event);
        return ok("id", event.get("id"));
    }

    private static JsonObject ok(String key, JsonElement value) {
        return BackendServer.ok(BackendServer.obj(key, value));
    }
}
