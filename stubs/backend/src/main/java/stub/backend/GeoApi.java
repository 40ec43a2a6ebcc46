/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the geocoder on the
 * streets of streets.json, each street's houses standing evenly along it. reverseGeocode finds the
 * houses nearest to a point, nearest first; forwardGeocode finds, in the asked city, the houses of
 * the streets whose name (or a word of it) starts with the text typed, and whose number starts
 * with the number typed after it ("lenina 1": Lenina street 1, 10 … 19).
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GeoApi {
    /** Suggestions one search answers at most. */
    private static final int MAX_FOUND = 10;

    private final List<JsonObject> houses = new ArrayList<>();

    public GeoApi() {
        try (Reader r = new InputStreamReader(GeoApi.class.getResourceAsStream("streets.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("streets")) {
                JsonObject street = e.getAsJsonObject();
                JsonArray from = street.getAsJsonArray("from"), to = street.getAsJsonArray("to");
                int count = street.get("houses").getAsInt();
                for (int n = 1; n <= count; n++) {
                    double f = count == 1 ? 0 : (n - 1) / (double) (count - 1);
                    JsonObject house = new JsonObject();
                    house.addProperty("address", street.get("name").getAsString() + ", " + n);
                    house.addProperty("street", street.get("name").getAsString());
                    house.addProperty("house", String.valueOf(n));
                    house.addProperty("description", street.get("city").getAsString());
                    house.addProperty("lat", lerp(from, to, 0, f));
                    house.addProperty("lon", lerp(from, to, 1, f));
                    houses.add(house);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static double lerp(JsonArray from, JsonArray to, int i, double f) {
        double a = from.get(i).getAsDouble();
        return Math.round((a + (to.get(i).getAsDouble() - a) * f) * 1e6) / 1e6;
    }

    /** {"code", "descr", "data": {"addresses": [...]}}, null for another method. */
    public JsonObject answer(String method, Map<String, String> q, JsonObject body) {
        switch (method) {
            case "reverseGeocode": return nearest(q);
            case "forwardGeocode": return found(body);
            default: return null;
        }
    }

    private JsonObject nearest(Map<String, String> q) {
        if (q.get("lat") == null || q.get("lon") == null) return BackendServer.error(BackendServer.BAD_PARAMS, "lat and lon required");
        JsonObject point = new JsonObject();
        point.addProperty("lat", Double.parseDouble(q.get("lat")));
        point.addProperty("lon", Double.parseDouble(q.get("lon")));
        int max = q.get("max_addresses_count") == null ? 1 : Integer.parseInt(q.get("max_addresses_count"));
        List<JsonObject> nearest = new ArrayList<>(houses);
        nearest.sort(Comparator.comparingDouble(h -> distance(point, h)));
        return addresses(nearest.subList(0, Math.min(max, nearest.size())));
    }

    private JsonObject found(JsonObject body) {
        String text = OrderApi.field(body, "text");
        if (text == null || text.isBlank()) return addresses(List.of());
        String city = OrderApi.field(body, "city");
        String[] words = text.trim().toLowerCase(Locale.ROOT).split("[\\s,]+");
        String last = words[words.length - 1];
        boolean numbered = words.length > 1 && last.chars().allMatch(Character::isDigit);
        String street = String.join(" ", numbered ? java.util.Arrays.copyOf(words, words.length - 1) : words);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject house : houses) {
            if (found.size() == MAX_FOUND) break;
            if (city != null && !city.equalsIgnoreCase(house.get("description").getAsString())) continue;
            if (!startsWithWord(house.get("street").getAsString().toLowerCase(Locale.ROOT), street)) continue;
            if (numbered && !house.get("house").getAsString().startsWith(last)) continue;
            found.add(house);
        }
        return addresses(found);
    }

    /** The name, or one of its words, starts with the text. */
    private static boolean startsWithWord(String name, String text) {
        return name.startsWith(text) || name.contains(" " + text);
    }

    private static JsonObject addresses(List<JsonObject> houses) {
        JsonArray list = new JsonArray();
        houses.forEach(list::add);
        return BackendServer.ok(BackendServer.obj("addresses", list));
    }

    private static double distance(JsonObject a, JsonObject b) {
        JsonArray line = new JsonArray();
        line.add(a);
        line.add(b);
        return OrderApi.length(line);
    }
}
