/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the endpoints of the
 * screens the app's side menu opens. getClientPromoCodes lists the promotions the client holds:
 * its own referral code, once the referral program made one for it (getReferralProgram), and the
 * promo codes it applied (checkPromotionCode).
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Function;

public class MenuApi {
    /** token -> client of the session, null for an unknown token */
    private final Function<String, JsonObject> clients;

    public MenuApi(Function<String, JsonObject> clients) {
        this.clients = clients;
    }

    /** The answer to one of these endpoints, or null when the method is not one of them. */
    public JsonObject answer(String method, Map<String, String> q, String auth) {
        switch (method) {
            case "getClientPromoCodes": return promoCodes(auth == null ? null : clients.apply(auth));
            default: return null;
        }
    }

    private static JsonObject promoCodes(JsonObject client) {
        if (client == null) return BackendServer.error(BackendServer.WRONG_AUTH, "wrong auth");
        JsonArray codes = new JsonArray();
        if (client.has("referral_code")) {
            JsonObject referral = BackendServer.obj("kind", "referral");
            referral.add("code", client.get("referral_code"));
            referral.addProperty("activated", false);
            codes.add(referral);
        }
        if (client.has("promo_codes")) codes.addAll(client.getAsJsonArray("promo_codes").deepCopy());
        return BackendServer.ok(BackendServer.obj("promo_codes", codes));
    }
}
