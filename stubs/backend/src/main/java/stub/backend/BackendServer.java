/*
 * A stand-in for the taxi backend (stubs/backend), not the real server: an in-memory HTTP server
 * that answers the TaxophoneApiService endpoints the app calls, each at /<methodName>, with the
 * queries, headers and JSON bodies the interface declares. Every answer is
 * {"code": 0 | error code, "descr": text, "data": {...}} and is computed from the request and the
 * server's state: cities and taxi companies from seed.json, sign-in codes per phone (printed to
 * the log: no SMS is sent), clients and their sessions (the token the app sends in X-Auth).
 */
package stub.backend;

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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackendServer {
    /** Error codes in "code"; 0 is success. */
    public static final int BAD_PARAMS = 1, WRONG_CODE = 2, WRONG_AUTH = 3, NOT_FOUND = 4;
    /** Why the operator refuses the app at its start (getCustomization's code). */
    public static final int OUTDATED_VERSION = 110, APP_NOT_ALLOWED = 111, CLIENT_BLOCKED = 112, NOT_REGISTERED = 113;

    private final JsonObject seed;
    private final Map<String, String> codes = new HashMap<>();          // phone -> sign-in code
    private final Map<String, String> pendingNames = new HashMap<>();   // phone -> name given at startAuth
    private final Map<String, JsonObject> clientsByPhone = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();       // token -> phone
    private final SecureRandom random = new SecureRandom();
    /** The letters of the clients' referral codes (no 0/O, 1/I to mistake). */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private int nextClientId = 1;
    private int refusal;                                                // 0, or the app's refusal code
    private HttpServer server;
    private final OrderApi orders = new OrderApi(token -> clientsByPhone.get(sessions.getOrDefault(token, "")));
    private final PaymentApi payments = new PaymentApi(token -> clientsByPhone.get(sessions.getOrDefault(token, "")));
    private final JaldaToApi jaldaTo = new JaldaToApi(token -> clientsByPhone.get(sessions.getOrDefault(token, "")));
    private final ScreensApi screens = new ScreensApi(token -> clientsByPhone.get(sessions.getOrDefault(token, "")));
    private final OrderExtrasApi extras = new OrderExtrasApi();
    private final FinishApi finish = new FinishApi(token -> clientsByPhone.get(sessions.getOrDefault(token, "")),
            id -> clientsByPhone.values().stream().filter(c -> c.get("client_id").getAsInt() == id).findFirst().orElse(null), orders);
    private final MenuApi menu = new MenuApi(token -> clientsByPhone.get(sessions.getOrDefault(token, "")));
    private final GeoApi geo = new GeoApi();

    public BackendServer() {
        orders.setPayments(finish::addTo);
        payments.setTips(finish::addTips, finish::holdFare);
        try (Reader r = new InputStreamReader(BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Serves on the loopback interface; port 0 picks a free one (see {@link #port()}). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/", backend::handle);
        ProvidersApi.register(backend.server, backend.seed, token -> backend.clientsByPhone.get(backend.sessions.getOrDefault(token, "")));
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address the app's server setting takes: http://<loopback>:<port>/ */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + "/";
    }

    /** The operator refuses the app from now on with this code (0: serves it again). */
    public synchronized void setRefusal(int code) {
        refusal = code;
    }

    /** The order's time runs on by one step, as if the step's seconds had passed (a test's own call). */
    public void stepOrder(long orderId) {
        orders.crews.stepOrder(orderId);
    }

    /** The driver of the order writes to the client in the order's chat (a test's own call). */
    public void driverSays(long orderId, String text) {
        orders.crews.driverSays(orderId, text);
    }

    /** The special-transport bundle's hours are over (a test's own call). */
    public void endBundle(long bundleId) {
        jaldaTo.endBundle(bundleId);
    }

    /** The client's balance is credited, as a top-up paid at the card gate would (a test's own call: billing is not rebuilt). */
    public synchronized void credit(String phone, double amount) {
        JsonObject client = clientsByPhone.get(normalize(phone));
        client.addProperty("balance", (client.has("balance") ? client.get("balance").getAsDouble() : 0) + amount);
    }

    /** The client's bonus balance is credited, as a friend's use of its referral code would (a test's own call). */
    public synchronized void creditBonus(String phone, double amount) {
        JsonObject client = clientsByPhone.get(normalize(phone));
        client.addProperty("bonus_balance", (client.has("bonus_balance") ? client.get("bonus_balance").getAsDouble() : 0) + amount);
    }

    /** The card gate asks the bank's confirmation on this page for the payments made from now on (a test's own call). */
    public void confirmPaymentsAt(String page) {
        payments.confirmAt(page);
    }

    /** The order as the app sent it: route, class, time, options and payment (a test's own call). */
    public com.google.gson.JsonObject placedOrder(long orderId) {
        synchronized (orders) {
            OrderApi.Order order = orders.orders.get(orderId);
            return order == null ? null : order.request.deepCopy();
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("[backend] serving on " + backend.url());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("X-Auth");
        String tmKey = ex.getRequestHeaders().getFirst("X-TM-Key");
        JsonObject body = null;
        if ("POST".equals(ex.getRequestMethod())) {
            JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }
        String method = ex.getRequestURI().getPath().substring(1);
        JsonObject answer;
        switch (method) {
            case "getVtmGroup": answer = ok(vtmGroup()); break;
            case "getTaxiInfo": answer = taxiInfo(tmKey); break;
            case "getCustomization": answer = refusal != 0 ? error(refusal, "app refused")
                    : ok(seed.getAsJsonObject("customization").deepCopy()); break;
            case "getServerTime": answer = ok(obj("time", System.currentTimeMillis())); break;
            case "getNewsVersion": answer = ok(obj("version", newsVersion())); break;
            case "startAuth": answer = sendCode(q.get("name"), q.get("phone")); break;
            case "finishAuth": answer = finishAuth(q.get("phone"), q.get("code"), q.get("email")); break;
            case "fastAuth": answer = !"Y".equals(q.get("verify_disabled")) || normalize(q.get("phone")).isEmpty()
                    ? sendCode(q.get("name"), q.get("phone"))
                    : openSession(register(q.get("phone"), q.get("name"), q.get("email"), q.get("birthday"))); break;
            case "checkAuth": answer = checkAuth(auth, q.get("phone")); break;
            case "getClientInfo": answer = withClient(auth, c -> ok(c.deepCopy())); break;
            case "updateClientInfo": answer = updateClientInfo(auth, body); break;
            case "deleteAccount": answer = deleteAccount(auth); break;
            case "changeEmployee": answer = changeEmployee(auth, body); break;
            case "setFamilyAccountOptions": answer = setFamilyAccountOptions(auth, body); break;
            case "getReferralProgram": answer = withClient(auth, this::referralProgram); break;
            case "checkPromotionCode": answer = withClient(auth, c -> checkPromotionCode(c, q.get("code"))); break;
            default:
                if ((answer = orders.answer(method, q, auth, ex.getRequestHeaders().getFirst("duplicate-lock"), body)) != null) break;
                if ((answer = orders.crews.answer(method, q, auth, body)) != null) break;
                if ((answer = payments.answer(method, auth, body)) != null) break;
                if ((answer = finish.answer(method, auth, body)) != null) break;
                if ((answer = jaldaTo.answer(method, q, auth, ex.getRequestHeaders().getFirst("duplicate-lock"), body)) != null) break;
                if ((answer = screens.answer(method, q, auth)) != null) break;
                if ((answer = extras.answer(method, q)) != null) break;
                if ((answer = menu.answer(method, q, auth)) != null) break;
                if ((answer = geo.answer(method, q, body)) != null) break;
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Cities, and companies with the ids of the cities they serve. */
    private JsonObject vtmGroup() {
        JsonObject data = new JsonObject();
        data.add("cities", seed.getAsJsonArray("cities").deepCopy());
        data.add("companies", seed.getAsJsonArray("companies").deepCopy());
        return data;
    }

    private JsonObject taxiInfo(String companyId) {
        for (JsonElement c : seed.getAsJsonArray("companies")) {
            if (c.getAsJsonObject().get("id").getAsString().equals(companyId)) {
                JsonObject info = c.getAsJsonObject().deepCopy();
                JsonArray cities = new JsonArray();
                for (JsonElement city : seed.getAsJsonArray("cities")) {
                    if (info.getAsJsonArray("city_ids").contains(city.getAsJsonObject().get("id"))) cities.add(city);
                }
                info.add("cities", cities);
                info.addProperty("tariffs", screens.tariffs());
                return ok(info);
            }
        }
        return error(NOT_FOUND, "unknown company " + companyId);
    }

    private int newsVersion() {
        int version = 0;
        for (JsonElement n : seed.getAsJsonArray("news")) version = Math.max(version, n.getAsJsonObject().get("id").getAsInt());
        return version;
    }

    private JsonObject sendCode(String name, String phone) {
        phone = normalize(phone);
        if (phone.isEmpty()) return error(BAD_PARAMS, "phone required");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        if (name != null) pendingNames.put(phone, name);
        System.out.println("[backend] sign-in code for +" + phone + ": " + code);
        return ok(obj("phone", phone));
    }

    private JsonObject finishAuth(String phone, String code, String email) {
        phone = normalize(phone);
        if (code == null || !code.equals(codes.get(phone))) return error(WRONG_CODE, "wrong code");
        codes.remove(phone);
        return openSession(register(phone, pendingNames.remove(phone), email, null));
    }

    /** The client of this phone, made on its first sign-in; given fields overwrite old ones. */
    private JsonObject register(String phone, String name, String email, String birthday) {
        JsonObject client = clientsByPhone.computeIfAbsent(normalize(phone), p -> {
            JsonObject c = obj("client_id", nextClientId++);
            c.addProperty("phone", p);
            c.addProperty("tips_enabled", true);
            c.addProperty("can_fill_balance", true);
            c.addProperty("cashless", true);   // it may pay from its own account
            return c;
        });
        if (name != null) client.addProperty("name", name);
        if (email != null) client.addProperty("email", email);
        if (birthday != null) client.addProperty("birthday", birthday);
        return client;
    }

    private JsonObject openSession(JsonObject client) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, client.get("phone").getAsString());
        JsonObject data = obj("session_id", token);
        data.add("client_id", client.get("client_id"));
        return ok(data);
    }

    private JsonObject checkAuth(String token, String phone) {
        return withClient(token, c -> phone == null || normalize(phone).equals(c.get("phone").getAsString())
                ? ok(c.deepCopy()) : error(WRONG_AUTH, "session of another phone"));
    }

    private JsonObject updateClientInfo(String token, JsonObject body) {
        return withClient(token, c -> {
            for (String key : new String[]{"name", "email", "birthday"}) {
                if (body != null && body.has(key)) c.add(key, body.get(key));
            }
            return ok(c.deepCopy());
        });
    }

    /** The family account's options (who pays, the pushes to the owner) kept on the client. */
    private JsonObject setFamilyAccountOptions(String token, JsonObject body) {
        return withClient(token, c -> {
            for (String key : body.keySet()) c.add(key, body.get(key));
            return ok(c.deepCopy());
        });
    }

    /**
     * The family account's members: "add" invites a phone (its client, when there is one, becomes a
     * member; the inviting client the owner), "edit" renames or renumbers one, "remove" drops one.
     */
    private JsonObject changeEmployee(String token, JsonObject body) {
        return withClient(token, c -> {
            String action = body.has("action") ? body.get("action").getAsString() : "";
            if (!c.has("employees")) c.add("employees", new JsonArray());
            JsonArray employees = c.getAsJsonArray("employees");
            JsonObject employee = null;
            for (JsonElement e : employees) {
                if (body.has("id") && e.getAsJsonObject().get("id").getAsInt() == body.get("id").getAsInt()) employee = e.getAsJsonObject();
            }
            String phone = body.has("phone") ? normalize(body.get("phone").getAsString()) : null;
            if (action.equals("add")) {
                if (phone == null || phone.isEmpty() || phone.equals(c.get("phone").getAsString())) return error(BAD_PARAMS, "no phone to invite");
                employee = obj("id", employees.size() == 0 ? 1 : employees.get(employees.size() - 1).getAsJsonObject().get("id").getAsInt() + 1);
                employees.add(employee);
                c.addProperty("family_role", "owner");
            } else if (employee == null) {
                return error(NOT_FOUND, "no such family member");
            } else if (action.equals("remove")) {
                employees.remove(employee);
                JsonObject member = clientsByPhone.get(employee.get("phone").getAsString());
                if (member != null) member.remove("family_role");
                return ok(c.deepCopy());
            }
            if (body.has("name")) employee.add("name", body.get("name"));
            if (phone != null) employee.addProperty("phone", phone);
            JsonObject member = clientsByPhone.get(employee.get("phone").getAsString());
            if (member != null) member.addProperty("family_role", "member");
            return ok(c.deepCopy());
        });
    }

    /**
     * The client's own referral code (made on the first ask and kept as its "referral_code"), the
     * bonuses of the program (the customization's referral_bonus for the client per friend,
     * referral_friend_bonus for the friend, referral_rules_url when it has one) and what the code
     * has brought: the friends who used it and the bonuses it earned.
     */
    private JsonObject referralProgram(JsonObject client) {
        if (!client.has("referral_code")) {
            String code;
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                code = b.toString();
            } while (referralOwner(code) != null);
            client.addProperty("referral_code", code);
        }
        JsonObject customization = seed.getAsJsonObject("customization");
        JsonObject data = obj("code", client.get("referral_code").getAsString());
        data.addProperty("bonus", number(customization, "referral_bonus"));
        data.addProperty("friend_bonus", number(customization, "referral_friend_bonus"));
        data.addProperty("invited", (int) number(client, "referral_invited"));
        data.addProperty("earned", number(client, "referral_earned"));
        if (customization.has("referral_rules_url")) data.add("rules_url", customization.get("referral_rules_url"));
        return ok(data);
    }

    /**
     * A friend's referral code, once per client and not the client's own: the client gets the
     * friend's bonus, the code's owner the bonus per friend (at once: the stand-in does not wait for
     * the friend's first ride). Other codes may be promo codes.
     */
    private JsonObject checkPromotionCode(JsonObject client, String code) {
        JsonObject owner = referralOwner(code);
        if (owner == null) return applyPromoCode(client, code);
        if (owner == client) return error(BAD_PARAMS, "the client's own code");
        if (client.has("referral_used") && client.get("referral_used").getAsBoolean()) return error(BAD_PARAMS, "a referral code is used already");
        JsonObject customization = seed.getAsJsonObject("customization");
        double friendBonus = number(customization, "referral_friend_bonus"), bonus = number(customization, "referral_bonus");
        client.addProperty("referral_used", true);
        client.addProperty("bonus_balance", number(client, "bonus_balance") + friendBonus);
        owner.addProperty("bonus_balance", number(owner, "bonus_balance") + bonus);
        owner.addProperty("referral_earned", number(owner, "referral_earned") + bonus);
        owner.addProperty("referral_invited", (int) number(owner, "referral_invited") + 1);
        JsonObject data = obj("type", "referral");
        data.addProperty("bonus", friendBonus);
        return ok(data);
    }

    /**
     * A promo code of the seed, once per client: the client then holds it (its bonus, trips and
     * validity date, as getClientPromoCodes lists it). Other codes are unknown.
     */
    private JsonObject applyPromoCode(JsonObject client, String code) {
        for (JsonElement e : seed.getAsJsonArray("promo_codes")) {
            JsonObject promo = e.getAsJsonObject();
            if (code == null || !promo.get("code").getAsString().equalsIgnoreCase(code)) continue;
            if (!client.has("promo_codes")) client.add("promo_codes", new JsonArray());
            for (JsonElement held : client.getAsJsonArray("promo_codes")) {
                if (held.getAsJsonObject().get("code").equals(promo.get("code"))) return error(BAD_PARAMS, "the promo code is used already");
            }
            JsonObject held = promo.deepCopy();
            if (promo.has("valid_date")) held.addProperty("valid_date", promo.get("valid_date").getAsString().replace("-", ""));   // yyyyMMdd, as the app reads it
            held.addProperty("kind", "promo");
            held.addProperty("activated", true);
            client.getAsJsonArray("promo_codes").add(held);
            JsonObject data = obj("type", "promo");
            data.add("bonus", promo.get("bonus"));
            return ok(data);
        }
        return error(NOT_FOUND, "unknown code");
    }

    private JsonObject referralOwner(String code) {
        for (JsonObject c : clientsByPhone.values()) {
            if (code != null && c.has("referral_code") && c.get("referral_code").getAsString().equalsIgnoreCase(code)) return c;
        }
        return null;
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsDouble() : 0;
    }

    private JsonObject deleteAccount(String token) {
        return withClient(token, c -> {
            String phone = c.get("phone").getAsString();
            clientsByPhone.remove(phone);
            sessions.values().removeIf(phone::equals);
            return ok(new JsonObject());
        });
    }

    private JsonObject withClient(String token, java.util.function.Function<JsonObject, JsonObject> action) {
        JsonObject client = token == null ? null : clientsByPhone.get(sessions.getOrDefault(token, ""));
        return client == null ? error(WRONG_AUTH, "wrong auth") : action.apply(client);
    }

    private static String normalize(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static JsonObject obj(String key, Number value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static JsonObject ok(JsonObject data) {
        JsonObject o = obj("code", 0);
        o.addProperty("descr", "OK");
        o.add("data", data);
        return o;
    }

    static JsonObject error(int code, String descr) {
        JsonObject o = obj("code", code);
        o.addProperty("descr", descr);
        o.add("data", new JsonObject());
        return o;
    }

    static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonObject wrongAuth() {
        return error(WRONG_AUTH, "wrong auth");
    }
}
