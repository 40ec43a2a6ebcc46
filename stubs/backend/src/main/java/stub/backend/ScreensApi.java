/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the endpoints of the
 * small screens. getClientAgreement makes the agreement text for the signed-in client (and the
 * order, when one is named) from the client's data; the tariffs that getTaxiInfo carries are made
 * from the crew groups' tariffs in orders.json.
 */
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;

public class ScreensApi {
    private static final String TERMS = "The company takes the client's orders for rides and has them carried out by its drivers."
            + " The client pays the fare shown when the order is placed, or the fare of the ride as driven."
            + " The client may cancel an order until the car arrives.";

    /** token -> client of the session, null for an unknown token */
    private final Function<String, JsonObject> clients;

    public ScreensApi(Function<String, JsonObject> clients) {
        this.clients = clients;
    }

    /** The tariffs as markup: per crew group its start price, price per kilometre and least fare. */
    public String tariffs() {
        StringBuilder html = new StringBuilder();
        try (Reader r = new InputStreamReader(ScreensApi.class.getResourceAsStream("orders.json"), StandardCharsets.UTF_8)) {
            for (JsonElement g : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("crew_groups")) {
                JsonObject group = g.getAsJsonObject();
                JsonObject tariff = group.getAsJsonObject("tariff");
                html.append("<h3>").append(group.get("name").getAsString()).append("</h3><p>Start ")
                        .append(tariff.get("start").getAsInt()).append(", then ").append(tariff.get("per_km").getAsInt())
                        .append(" a kilometre; at least ").append(group.get("minimal_cost").getAsInt()).append("</p>");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return html.toString();
    }

    /** The answer to one of these endpoints, or null when the method is not one of them. */
    public JsonObject answer(String method, Map<String, String> q, String auth) {
        switch (method) {
            case "getClientAgreement": return agreement(auth == null ? null : clients.apply(auth), q.get("order_id"));
            default: return null;
        }
    }

    private static JsonObject agreement(JsonObject client, String orderId) {
        if (client == null) return answer(BackendServer.WRONG_AUTH, "wrong auth", new JsonObject());
        StringBuilder text = new StringBuilder("Client agreement No. ").append(client.get("client_id").getAsInt());
        if (orderId != null && !"0".equals(orderId)) text.append(" for the order ").append(orderId);
        text.append("\nClient: ").append(client.has("name") ? client.get("name").getAsString() : "")
                .append(", +").append(client.get("phone").getAsString())
                .append("\nDate: ").append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .append("\n\n").append(TERMS);
        JsonObject data = new JsonObject();
        data.addProperty("text", text.toString());
        return answer(0, "OK", data);
    }

    private static JsonObject answer(int code, String descr, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("descr", descr);
        o.add("data", data);
        return o;
    }
}
