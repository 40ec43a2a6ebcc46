/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the special-transport
 * ("JaldaTo") bundle endpoints. Work types come from jaldato.json, units (crews) and their groups
 * from orders.json; bundles live in memory. A bundle books one crew per requested unit for its
 * window [start, start + work type's hours]; a unit is available when a crew of its group has no
 * booked window overlapping the one asked for, else the answer names the earliest start at which
 * every unit is free. A bundle is "new" before its start, "active" within its window, "finished"
 * after it.
 */
package stub.backend;

import static stub.backend.BackendServer.error;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.ok;
import static stub.backend.BackendServer.wrongAuth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;

public class JaldaToApi {
    static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final long HOUR = 3600_000L;
    private static final int HISTORY_PAGE = 20;

    private final JsonArray workTypes;
    private final JsonArray crews;
    /** token -> client of the session, null for an unknown token */
    private final Function<String, JsonObject> clients;
    private final Map<Long, Bundle> bundles = new LinkedHashMap<>();
    private final Map<String, Long> byLock = new HashMap<>();
    private long nextBundleId = 501;
    private long nextOrderId = 90001;

    private static class Bundle {
        long id;
        int clientId;
        JsonObject workType;
        long start;
        long end;
        JsonArray addresses;
        JsonArray attributes;
        final List<JsonObject> orders = new ArrayList<>();
    }

    public JaldaToApi(Function<String, JsonObject> clients) {
        this.clients = clients;
        workTypes = read("jaldato.json").getAsJsonArray("work_types");
        crews = read("orders.json").getAsJsonArray("crews");
    }

    private static JsonObject read(String name) {
        try (Reader r = new InputStreamReader(JaldaToApi.class.getResourceAsStream(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer to a bundle endpoint, or null when the method is not one of them. */
    public synchronized JsonObject answer(String method, Map<String, String> q, String auth, String lock, JsonObject body) {
        JsonObject client = auth == null ? null : clients.apply(auth);
        switch (method) {
            case "getOrderBundleTypes": return client == null ? wrongAuth() : ok(obj("work_types", workTypes.deepCopy()));
            case "getCarsForOrderBundle": return client == null ? wrongAuth() : access(body);
            case "createOrderBundle": return client == null ? wrongAuth() : create(client, lock, body);
            case "getOrderBundles": return client == null ? wrongAuth() : ok(obj("order_bundles", bundles(client, false)));
            case "getOrderBundlesHistory": {
                if (client == null) return wrongAuth();
                // finished bundles, newest first, after the ones the client has already (order_bundles_count)
                JsonArray finished = bundles(client, true), page = new JsonArray();
                int skip = q.get("order_bundles_count") == null ? 0 : Integer.parseInt(q.get("order_bundles_count"));
                for (int i = finished.size() - 1 - skip; i >= 0 && page.size() < HISTORY_PAGE; i--) page.add(finished.get(i));
                return ok(obj("order_bundles", page));
            }
            case "getOrdersByBundle": {
                Bundle b = q.get("order_bundle_id") == null ? null : bundles.get(Long.parseLong(q.get("order_bundle_id")));
                if (client == null) return wrongAuth();
                if (b == null || b.clientId != client.get("client_id").getAsInt()) return error(BackendServer.NOT_FOUND, "no such bundle");
                JsonArray orders = new JsonArray();
                for (JsonObject o : b.orders) {
                    JsonObject order = o.deepCopy();
                    order.addProperty("status", state(b));
                    orders.add(order);
                }
                return ok(obj("orders", orders));
            }
            default: return null;
        }
    }

    private JsonObject workType(JsonObject body) {
        int id = body != null && body.has("work_type_id") ? body.get("work_type_id").getAsInt() : 0;
        for (JsonElement t : workTypes) {
            if (id == 0 || t.getAsJsonObject().get("id").getAsInt() == id) return t.getAsJsonObject();
        }
        return null;
    }

    /** The asked start, moved to now when it lies in the past. */
    private static long start(JsonObject body) throws ParseException {
        long now = System.currentTimeMillis();
        if (body == null || !body.has("order_time") || body.get("order_time").isJsonNull()) return now;
        return Math.max(now, format().parse(body.get("order_time").getAsString()).getTime());
    }

    /** A free crew of the group for [start, end), none taken from the exclusions, or null. */
    private JsonObject freeCrew(int groupId, long start, long end, List<JsonObject> taken) {
        for (JsonElement c : crews) {
            JsonObject crew = c.getAsJsonObject();
            if (crew.get("crew_group_id").getAsInt() != groupId || taken.contains(crew)) continue;
            if (!busy(crew, start, end)) return crew;
        }
        return null;
    }

    /** Whether a booking of this crew overlaps [start, end). */
    private boolean busy(JsonObject crew, long start, long end) {
        for (Bundle b : bundles.values()) {
            for (JsonObject o : b.orders) {
                if (o.get("crew").getAsJsonObject().get("crew_id").equals(crew.get("crew_id")) && b.start < end && start < b.end) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The requested units, each with its crew for the window, or null when one has none. */
    private List<JsonObject> book(JsonArray techList, long start, long end) {
        List<JsonObject> taken = new ArrayList<>();
        for (JsonElement t : techList) {
            JsonObject crew = freeCrew(t.getAsJsonObject().get("crew_group_id").getAsInt(), start, end, taken);
            if (crew == null) return null;
            taken.add(crew);
        }
        return taken;
    }

    private JsonObject access(JsonObject body) {
        JsonObject type = workType(body);
        if (type == null) return error(BackendServer.BAD_PARAMS, "unknown work type");
        long start;
        try {
            start = start(body);
        } catch (ParseException e) {
            return error(BackendServer.BAD_PARAMS, "order_time is not " + TIME_FORMAT);
        }
        long hours = type.get("duration_hours").getAsLong() * HOUR;
        JsonArray techList = body.has("tech_list") ? body.getAsJsonArray("tech_list") : new JsonArray();
        JsonObject data = obj("work_type_id", type.get("id").getAsInt());
        data.addProperty("order_time", format().format(new Date(start)));
        data.addProperty("edit_allowed", true);
        data.add("timezone", zone());
        JsonArray units = new JsonArray();
        List<JsonObject> taken = new ArrayList<>();
        for (JsonElement t : techList) {
            JsonObject unit = t.getAsJsonObject().deepCopy();
            JsonObject crew = freeCrew(unit.get("crew_group_id").getAsInt(), start, start + hours, taken);
            unit.addProperty("available", crew != null);
            if (crew != null) taken.add(crew);
            units.add(unit);
        }
        data.add("tech_list", units);
        boolean available = techList.size() > 0 && book(techList, start, start + hours) != null;
        data.addProperty("available", available);
        if (!available && techList.size() > 0) {
            // The earliest start at which every unit has a crew: the end of one of the bookings.
            List<Long> ends = new ArrayList<>();
            for (Bundle b : bundles.values()) if (b.end > start) ends.add(b.end);
            ends.sort(null);
            for (long next : ends) {
                if (book(techList, next, next + hours) != null) {
                    data.addProperty("available_time", format().format(new Date(next)));
                    break;
                }
            }
        }
        return ok(data);
    }

    private JsonObject create(JsonObject client, String lock, JsonObject body) {
        if (lock != null && byLock.containsKey(lock)) return ok(obj("order_bundle_id", byLock.get(lock)));
        JsonObject type = workType(body);
        JsonArray techList = body == null || !body.has("tech_list") ? new JsonArray() : body.getAsJsonArray("tech_list");
        if (type == null || techList.size() == 0) return error(BackendServer.BAD_PARAMS, "work type and units required");
        Bundle b = new Bundle();
        try {
            b.start = start(body);
        } catch (ParseException e) {
            return error(BackendServer.BAD_PARAMS, "order_time is not " + TIME_FORMAT);
        }
        b.end = b.start + type.get("duration_hours").getAsLong() * HOUR;
        List<JsonObject> crewsBooked = book(techList, b.start, b.end);
        if (crewsBooked == null) return error(BackendServer.BAD_PARAMS, "units not available");
        b.id = nextBundleId++;
        b.clientId = client.get("client_id").getAsInt();
        b.workType = type;
        b.addresses = body.has("addresses") ? body.getAsJsonArray("addresses") : new JsonArray();
        b.attributes = body.has("attributes") ? body.getAsJsonArray("attributes") : new JsonArray();
        for (JsonObject crew : crewsBooked) {
            JsonObject order = obj("id", nextOrderId++);
            order.addProperty("source_time", format().format(new Date(b.start)));
            order.addProperty("duration_minutes", type.get("duration_hours").getAsInt() * 60);
            order.addProperty("individual_duration", false);
            order.add("crew_group_id", crew.get("crew_group_id"));
            order.add("crew", crew.deepCopy());
            b.orders.add(order);
        }
        bundles.put(b.id, b);
        if (lock != null) byLock.put(lock, b.id);
        return ok(obj("order_bundle_id", b.id));
    }

    /** The bundle's hours are over: its window is moved to end now (a test's own call). */
    public synchronized void endBundle(long bundleId) {
        Bundle b = bundles.get(bundleId);
        long now = System.currentTimeMillis();
        b.start -= b.end - now;
        b.end = now;
        for (JsonObject o : b.orders) o.addProperty("source_time", format().format(new Date(b.start)));
    }

    private String state(Bundle b) {
        long now = System.currentTimeMillis();
        return now < b.start ? "new" : now < b.end ? "active" : "finished";
    }

    /** The client's bundles, the finished ones or those not finished, oldest first, with their orders in brief. */
    private JsonArray bundles(JsonObject client, boolean finished) {
        JsonArray list = new JsonArray();
        for (Bundle b : bundles.values()) {
            if (b.clientId != client.get("client_id").getAsInt() || finished != "finished".equals(state(b))) continue;
            JsonObject bundle = obj("id", b.id);
            bundle.addProperty("number", b.id);
            bundle.addProperty("state", state(b));
            bundle.addProperty("start_time", format().format(new Date(b.start)));
            bundle.add("timezone", zone());
            bundle.add("duration_hours", b.workType.get("duration_hours"));
            bundle.add("work_type_id", b.workType.get("id"));
            bundle.add("addresses", b.addresses);
            bundle.add("attributes", b.attributes);
            JsonArray items = new JsonArray();
            for (JsonObject o : b.orders) {
                JsonObject item = obj("order_id", o.get("id").getAsLong());
                item.addProperty("state", state(b));
                items.add(item);
            }
            bundle.add("orders", items);
            list.add(bundle);
        }
        return list;
    }

    private static JsonObject zone() {
        JsonObject zone = obj("utc_offset", TimeZone.getDefault().getRawOffset() / 60000);
        zone.addProperty("timezone", TimeZone.getDefault().getID());
        return zone;
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat(TIME_FORMAT);
    }
}
