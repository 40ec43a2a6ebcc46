/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: the order endpoints.
 * Crew groups (car classes) with their tariffs, and the crews that take orders, come from
 * orders.json; orders, their states, chats and feedback live in memory. Fares are computed from
 * the tariff and the straight-line length of the route. The photos sent with a feedback are kept by
 * their number. An order moves new -> car_assigned ->
 * crew_at_place -> client_inside -> calc_completed, one step every backend.order.stepSeconds (default 30)
 * seconds counted from its creation, once a free crew of its group is found; a pre-order waits in
 * "new" for its time. Its fare then waits to be paid (FinishApi) for backend.order.paySeconds (the
 * step's time when unset) before the driver closes it "finished". A cancelled order ends "aborted",
 * keeping the client's reason.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class OrderApi {
    static final String[] STEPS = {"new", "car_assigned", "crew_at_place", "client_inside", "calc_completed", "finished"};
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";
    /** 30 km/h, the speed the route's minutes are counted at. */
    private static final double SPEED_METRES_PER_MINUTE = 500.0d;

    final JsonObject seed;
    /** token -> client of the session, null for an unknown token */
    private final Function<String, JsonObject> clients;
    final long stepMillis = Long.getLong("backend.order.stepSeconds", 30L) * 1000L;
    private final long payMillis = Long.getLong("backend.order.paySeconds", stepMillis / 1000L) * 1000L;
    final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<String, Long> byLock = new HashMap<>();
    private long nextOrderId = 1001;
    long nextMessageId = 1;
    /** "clientId:crewId" -> the list the client put the driver on ("favourite", "black"); others are "usual" */
    final Map<String, String> favouriteKinds = new HashMap<>();
    final CrewApi crews = new CrewApi(this);

    /** One order and what happened to it. */
    static class Order {
        long id;
        int clientId;
        JsonObject request;
        long created;
        /** The pickup time the client asked for. */
        long pickupAt;
        /** The states are counted from here. */
        long startAt;
        String state = "new";
        String finishReason;
        JsonObject crew;
        double cost;
        final List<JsonObject> chat = new ArrayList<>();
        JsonObject feedback;
        /** number -> the photo (JPEG in Base64) sent with the feedback */
        final Map<Integer, String> photos = new HashMap<>();
        /** The client answered the waiting car "I'm coming out". */
        boolean clientIsComing;
    }

    /** Adds the payment fields to a finished order's state (FinishApi). */
    private java.util.function.Consumer<JsonObject> payments = data -> { };

    void setPayments(java.util.function.Consumer<JsonObject> payments) {
        this.payments = payments;
    }

    public OrderApi(Function<String, JsonObject> clients) {
        this.clients = clients;
        try (Reader r = new InputStreamReader(OrderApi.class.getResourceAsStream("orders.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The answer to an order endpoint, or null when the method is not one of them. lock is the
     * duplicate-lock header of createOrder: the same lock gives the same order.
     */
    public synchronized JsonObject answer(String method, Map<String, String> q, String auth, String lock, JsonObject body) {
        switch (method) {
            case "getCrewGroups": return ok(obj("crew_groups", crewGroups()));
            case "getCrewsCoords": return client(auth) == null ? wrongAuth() : ok(obj("crews", freeCrews()));
            case "calculateOrderCost": return client(auth) == null ? wrongAuth() : calculate(body);
            case "createOrder": return create(client(auth), lock, body);
            case "getOrderState": return withOrder(auth, q.get("order_id"), o -> ok(state(o, "true".equals(q.get("need_route")))));
            case "getOrdersHistory": return history(client(auth), q.get("orders_count"));
            case "getExistingOrders": return existing(client(auth), q.get("order_ids"), "true".equals(q.get("need_route")));
            case "cancelOrder": return withOrder(auth, field(body, "order_id"), o -> cancel(o, body));
            case "updateOrder": return withOrder(auth, field(body, "order_id"), o -> update(o, body));
            case "setCrew": return withOrder(auth, field(body, "order_id"), o -> setCrew(o, field(body, "crew_id")));
            case "deleteOrderFromHistory": return withOrder(auth, field(body, "order_id"), this::delete);
            case "getFactOrderRoute": return withOrder(auth, q.get("order_id"), o -> ok(obj("route", route(o.request.getAsJsonArray("addresses")))));
            case "sendChatMessage": return withOrder(auth, field(body, "order_id"), o -> send(o, body));
            case "getChatMessages": return withOrder(auth, q.get("order_id"), o -> messages(o, q));
            case "setMessageRead": return withOrder(auth, field(body, "order_id"), o -> read(o, field(body, "message_id")));
            case "setClientIsComing": return withOrder(auth, field(body, "order_id"), this::coming);
            case "sendFeedback": return withOrder(auth, field(body, "order_id"), o -> feedback(o, body));
            case "sendFeedbackPhoto": return withOrder(auth, field(body, "order_id"), o -> feedbackPhoto(o, body));
            case "loadFeedbackPhoto": return withOrder(auth, q.get("order_id"), o -> loadPhoto(o, q.get("number")));
            default: return null;
        }
    }

    private JsonObject client(String auth) {
        return auth == null ? null : clients.apply(auth);
    }

    private JsonArray crewGroups() {
        JsonArray groups = new JsonArray();
        for (JsonElement g : seed.getAsJsonArray("crew_groups")) {
            JsonObject group = g.getAsJsonObject().deepCopy();
            group.remove("tariff");
            groups.add(group);
        }
        return groups;
    }

    JsonObject group(int id) {
        for (JsonElement g : seed.getAsJsonArray("crew_groups")) {
            if (g.getAsJsonObject().get("id").getAsInt() == id) return g.getAsJsonObject();
        }
        return null;
    }

    /** One fare per crew group asked for (all when none is named), from its tariff. */
    private JsonObject calculate(JsonObject body) {
        JsonArray addresses = body == null ? null : body.getAsJsonArray("addresses");
        if (addresses == null || addresses.size() == 0) return error(BackendServer.BAD_PARAMS, "addresses required");
        addresses = placed(addresses);
        double metres = length(addresses);
        JsonArray costs = new JsonArray();
        for (JsonElement g : seed.getAsJsonArray("crew_groups")) {
            int id = g.getAsJsonObject().get("id").getAsInt();
            if (asks(body, id)) {
                JsonObject cost = obj("crew_group_id", id);
                cost.addProperty("cost", fare(g.getAsJsonObject(), metres));
                cost.addProperty("tariff_kind", "normal");
                costs.add(cost);
            }
        }
        JsonObject data = obj("costs", costs);
        data.addProperty("route_length", Math.round(metres));
        data.addProperty("route_duration", Math.round(metres / SPEED_METRES_PER_MINUTE));
        data.addProperty("fixed_price", false);
        data.addProperty("prize", false);
        if (body.has("need_route") && body.get("need_route").getAsBoolean()) data.add("route", route(addresses));
        return ok(data);
    }

    private static boolean asks(JsonObject body, int groupId) {
        JsonArray ids = body.has("crew_group_ids") && body.get("crew_group_ids").isJsonArray() ? body.getAsJsonArray("crew_group_ids") : null;
        int one = body.has("crew_group_id") && !body.get("crew_group_id").isJsonNull() ? body.get("crew_group_id").getAsInt() : -1;
        if (ids != null && ids.size() > 0) return ids.contains(new com.google.gson.JsonPrimitive(groupId));
        return one < 0 || one == groupId;
    }

    /** The tariff's start price plus its price per kilometre, never below the group's minimum. */
    private static double fare(JsonObject group, double metres) {
        JsonObject tariff = group.getAsJsonObject("tariff");
        double fare = tariff.get("start").getAsDouble() + tariff.get("per_km").getAsDouble() * metres / 1000.0d;
        return Math.max(Math.round(fare), group.get("minimal_cost").getAsDouble());
    }

    private JsonObject create(JsonObject client, String lock, JsonObject body) {
        if (client == null) return wrongAuth();
        if (lock != null && byLock.containsKey(lock)) return ok(obj("order_id", byLock.get(lock)));
        JsonArray addresses = body == null ? null : body.getAsJsonArray("addresses");
        if (addresses == null || addresses.size() == 0) return error(BackendServer.BAD_PARAMS, "addresses required");
        JsonObject group = body.has("crew_group_id") ? group(body.get("crew_group_id").getAsInt()) : null;
        if (group == null) return error(BackendServer.BAD_PARAMS, "unknown crew group");
        Order order = new Order();
        order.id = nextOrderId++;
        order.clientId = client.get("client_id").getAsInt();
        order.request = body.deepCopy();
        order.created = System.currentTimeMillis();
        order.pickupAt = order.created;
        boolean now = !body.has("source_time_is_now") || body.get("source_time_is_now").getAsBoolean();
        if (!now && body.has("source_time")) {
            try {
                order.pickupAt = new SimpleDateFormat(TIME_FORMAT).parse(body.get("source_time").getAsString()).getTime();
            } catch (ParseException e) {
                return error(BackendServer.BAD_PARAMS, "source_time is not " + TIME_FORMAT);
            }
        }
        order.startAt = order.pickupAt;
        order.cost = fare(group, length(addresses));
        orders.put(order.id, order);
        if (lock != null) byLock.put(lock, order.id);
        System.out.println("[backend] order " + order.id + " created for client " + order.clientId);
        return ok(obj("order_id", order.id));
    }

    /** Moves the order on by the time passed, assigning a free crew when it leaves "new". */
    void advance(Order order) {
        if ("aborted".equals(order.state) || "finished".equals(order.state)) return;
        long now = System.currentTimeMillis();
        int step = order.startAt > now ? 0 : step(now - order.startAt);
        if (step > 0 && order.crew == null && CrewApi.isAuction(group(order.request.get("crew_group_id").getAsInt()))) step = 0;
        if (step > 0 && order.crew == null) {
            order.crew = freeCrew(order.request.get("crew_group_id").getAsInt());
            if (order.crew == null) return;
            order.startAt = now - stepMillis;
            step = 1;
        }
        order.state = STEPS[Math.max(step, indexOf(order.state))];
        if ("finished".equals(order.state)) order.finishReason = "done";
    }

    /** The step reached this long after the start: calc_completed lasts payMillis. */
    private int step(long elapsed) {
        int paying = STEPS.length - 2;
        int step = (int) Math.min(paying, elapsed / stepMillis);
        return step == paying && elapsed >= paying * stepMillis + payMillis ? paying + 1 : step;
    }

    /** The ride is paid (FinishApi): it is over. */
    synchronized void close(long orderId) {
        Order order = orders.get(orderId);
        order.state = "finished";
        order.finishReason = "done";
    }

    private static int indexOf(String state) {
        for (int i = 0; i < STEPS.length; i++) if (STEPS[i].equals(state)) return i;
        return 0;
    }

    private JsonObject freeCrew(int groupId) {
        for (JsonElement c : seed.getAsJsonArray("crews")) {
            JsonObject crew = c.getAsJsonObject();
            if (crew.get("crew_group_id").getAsInt() == groupId && !isBusy(crew)) return crew.deepCopy();
        }
        return null;
    }

    /** The crews serving no order, each at its place (coords). */
    private JsonArray freeCrews() {
        JsonArray free = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("crews")) {
            JsonObject crew = c.getAsJsonObject();
            if (isBusy(crew)) continue;
            JsonObject point = obj("lat", crew.get("lat").getAsDouble());
            point.add("lon", crew.get("lon"));
            JsonObject coords = obj("crew_id", crew.get("crew_id").getAsInt());
            coords.add("crew_group_id", crew.get("crew_group_id"));
            coords.addProperty("state", "free");
            coords.add("driver_id", crew.get("driver_id"));
            JsonArray points = new JsonArray();
            points.add(point);
            coords.add("coords", points);
            free.add(coords);
        }
        return free;
    }

    /** The crew serves an order that is not over. */
    boolean isBusy(JsonObject crew) {
        for (Order o : orders.values()) {
            if (o.crew != null && o.crew.get("crew_id").equals(crew.get("crew_id")) && !"finished".equals(o.state) && !"aborted".equals(o.state)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject state(Order order, boolean needRoute) {
        advance(order);
        JsonObject data = obj("order_id", order.id);
        data.addProperty("state", order.state);
        if (order.finishReason != null) data.addProperty("finish_reason", order.finishReason);
        data.addProperty("client_id", order.clientId);
        data.addProperty("client_is_coming", order.clientIsComing);
        data.add("crew_group_id", order.request.get("crew_group_id"));
        data.add("addresses", order.request.getAsJsonArray("addresses").deepCopy());
        data.addProperty("source_time", new SimpleDateFormat(TIME_FORMAT).format(new java.util.Date(order.pickupAt)));
        data.addProperty("is_prior", order.pickupAt > order.created);
        for (String key : new String[]{"comment", "payment_method", "card_id", "use_bonus"}) {
            if (order.request.has(key)) data.add(key, order.request.get(key));
        }
        data.addProperty("cost", order.cost);
        if (order.request.has("tips")) {
            JsonArray tips = new JsonArray();
            tips.add(obj("amount", order.request.get("tips").getAsDouble()));
            data.add("tips", tips);
        }
        if (order.crew != null) {
            JsonObject crew = order.crew.deepCopy();
            crew.addProperty("favorite_kind", favouriteKinds.getOrDefault(order.clientId + ":" + crew.get("crew_id").getAsString(), "usual"));
            CrewApi.place(crew, order.request.getAsJsonArray("addresses"), order.state, (System.currentTimeMillis() - order.startAt) % stepMillis / (double) stepMillis);
            data.add("crew", crew);
        }
        data.add("auction_crews", crews.bids(order));
        data.addProperty("status_title", title(order));
        payments.accept(data);
        if (order.feedback != null) data.add("feedback", feedbackState(order));
        if (needRoute) data.add("route", route(order.request.getAsJsonArray("addresses")));
        return data;
    }

    private static String title(Order order) {
        switch (order.state) {
            case "new": return "Looking for a car";
            case "car_assigned": return "A car is on its way: " + order.crew.get("car_mark").getAsString() + " " + order.crew.get("car_number").getAsString();
            case "crew_at_place": return "The car is waiting";
            case "client_inside": return "On the way";
            case "aborted": return "Cancelled";
            default: return "Finished";
        }
    }

    /** The client's orders among the comma separated ids; unknown ids and others' orders are left out. */
    private JsonObject existing(JsonObject client, String ids, boolean needRoute) {
        if (client == null) return wrongAuth();
        JsonArray list = new JsonArray();
        if (ids != null) {
            for (String id : ids.split(",")) {
                Order order = id.trim().matches("\\d+") ? orders.get(Long.parseLong(id.trim())) : null;
                if (order != null && order.clientId == client.get("client_id").getAsInt()) list.add(state(order, needRoute));
            }
        }
        return ok(obj("orders", list));
    }

    /** The client's finished and cancelled orders, newest first, at most orders_count of them. */
    private JsonObject history(JsonObject client, String count) {
        if (client == null) return wrongAuth();
        int max = count != null && count.matches("\\d+") ? Integer.parseInt(count) : Integer.MAX_VALUE;
        List<Order> past = new ArrayList<>();
        for (Order order : orders.values()) {
            advance(order);
            if (order.clientId == client.get("client_id").getAsInt() && ("finished".equals(order.state) || "aborted".equals(order.state))) {
                past.add(0, order);
            }
        }
        JsonArray list = new JsonArray();
        for (Order order : past.subList(0, Math.min(max, past.size()))) {
            JsonObject item = state(order, true);
            JsonObject details = obj("crew_group_id", item.get("crew_group_id"));
            for (String key : new String[]{"state", "source_time", "cost"}) details.add(key, item.get(key));
            details.addProperty("rating", order.feedback != null ? order.feedback.get("rating").getAsInt() : 0);
            item.add("details", details);
            list.add(item);
        }
        return ok(obj("orders", list));
    }

    /** The order ends "aborted"; the reason the client gave (reason_id) is kept with it. */
    private JsonObject cancel(Order order, JsonObject body) {
        advance(order);
        if ("finished".equals(order.state) || "aborted".equals(order.state)) {
            return error(BackendServer.BAD_PARAMS, "order " + order.id + " is already " + order.state);
        }
        order.state = "aborted";
        order.finishReason = "client_cancel";
        order.request.add("reason_id", body.get("reason_id"));
        return ok(obj("order_id", order.id));
    }

    /** Takes the changed crew group, comment, addresses or tips of an order still open. */
    private JsonObject update(Order order, JsonObject body) {
        advance(order);
        if ("finished".equals(order.state) || "aborted".equals(order.state)) {
            return error(BackendServer.BAD_PARAMS, "order " + order.id + " is already " + order.state);
        }
        if (body.has("crew_group_id")) {
            JsonObject group = group(body.get("crew_group_id").getAsInt());
            if (group == null) return error(BackendServer.BAD_PARAMS, "unknown crew group");
            order.request.add("crew_group_id", body.get("crew_group_id"));
            order.cost = fare(group, length(order.request.getAsJsonArray("addresses")));
        }
        for (String key : new String[]{"comment", "addresses", "tips"}) {
            if (body.has(key)) order.request.add(key, body.get(key));
        }
        return ok(obj("order_id", order.id));
    }

    /** crew_id 0 gives the crew up and the search starts again; another id takes that free crew. */
    private JsonObject setCrew(Order order, String crewId) {
        advance(order);
        if (!"new".equals(order.state) && !"car_assigned".equals(order.state)) {
            return error(BackendServer.BAD_PARAMS, "order " + order.id + " is " + order.state);
        }
        if ("0".equals(crewId) || crewId == null) {
            order.crew = null;
            order.state = "new";
            order.startAt = System.currentTimeMillis();
            return ok(obj("order_id", order.id));
        }
        for (JsonElement c : seed.getAsJsonArray("crews")) {
            JsonObject crew = c.getAsJsonObject();
            if (crew.get("crew_id").getAsString().equals(crewId) && crew.get("crew_group_id").equals(order.request.get("crew_group_id")) && !isBusy(crew)) {
                order.crew = crew.deepCopy();
                order.state = "car_assigned";
                order.startAt = System.currentTimeMillis() - stepMillis;
                return ok(obj("order_id", order.id));
            }
        }
        return error(BackendServer.BAD_PARAMS, "crew " + crewId + " is not free");
    }

    /** Drops a finished or cancelled order from the client's list. */
    private JsonObject delete(Order order) {
        advance(order);
        if (!"finished".equals(order.state) && !"aborted".equals(order.state)) {
            return error(BackendServer.BAD_PARAMS, "order " + order.id + " is still " + order.state);
        }
        orders.remove(order.id);
        return ok(obj("order_id", order.id));
    }

    private JsonObject send(Order order, JsonObject body) {
        String text = field(body, "message");
        if (text == null || text.trim().isEmpty()) return error(BackendServer.BAD_PARAMS, "message required");
        JsonObject message = obj("id", nextMessageId++);
        message.addProperty("order_id", order.id);
        message.addProperty("message", text);
        message.addProperty("time", new SimpleDateFormat(TIME_FORMAT).format(new java.util.Date()));
        message.addProperty("from_client", true);
        message.addProperty("read", false);
        order.chat.add(message);
        return ok(obj("message_id", message.get("id").getAsLong()));
    }

    /** The newest messages_count messages between the id bounds, oldest first. */
    private JsonObject messages(Order order, Map<String, String> q) {
        long greater = q.containsKey("get_messages_greater_than_id") ? Long.parseLong(q.get("get_messages_greater_than_id")) : Long.MIN_VALUE;
        long lesser = q.containsKey("get_messages_lesser_than_id") ? Long.parseLong(q.get("get_messages_lesser_than_id")) : Long.MAX_VALUE;
        boolean own = !"false".equals(q.get("need_get_client_messages"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : order.chat) {
            long id = m.get("id").getAsLong();
            if (id > greater && id < lesser && (own || !m.get("from_client").getAsBoolean())) found.add(m);
        }
        int count = q.containsKey("messages_count") ? Integer.parseInt(q.get("messages_count")) : found.size();
        JsonArray list = new JsonArray();
        for (JsonObject m : found.subList(Math.max(0, found.size() - count), found.size())) list.add(m.deepCopy());
        return ok(obj("messages", list));
    }

    private JsonObject coming(Order order) {
        order.clientIsComing = true;
        return ok(obj("order_id", order.id));
    }

    private JsonObject read(Order order, String messageId) {
        for (JsonObject m : order.chat) {
            if (m.get("id").getAsString().equals(messageId)) {
                m.addProperty("read", true);
                return ok(new JsonObject());
            }
        }
        return error(BackendServer.NOT_FOUND, "unknown message " + messageId);
    }

    private JsonObject feedback(Order order, JsonObject body) {
        advance(order);
        if (!"finished".equals(order.state)) return error(BackendServer.BAD_PARAMS, "order " + order.id + " is not finished");
        int rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
        if (rating < 1 || rating > 5) return error(BackendServer.BAD_PARAMS, "rating must be 1 to 5");
        order.feedback = body.deepCopy();
        String kind = field(body, "favourite_kind");
        if (kind != null && order.crew != null) favouriteKinds.put(order.clientId + ":" + order.crew.get("crew_id").getAsString(), kind);
        return ok(obj("order_id", order.id));
    }

    /** A photo of a feedback already sent, numbered from 1. */
    private JsonObject feedbackPhoto(Order order, JsonObject body) {
        if (order.feedback == null) return error(BackendServer.BAD_PARAMS, "order " + order.id + " has no feedback");
        int number = body.has("number") ? body.get("number").getAsInt() : 0;
        if (number < 1 || !body.has("photo")) return error(BackendServer.BAD_PARAMS, "number and photo required");
        order.photos.put(number, body.get("photo").getAsString());
        return ok(obj("number", number));
    }

    /** The link to a photo sent with the order's feedback: the JPEG itself, as a data: URL. */
    private JsonObject loadPhoto(Order order, String number) {
        String photo = number != null && number.matches("\\d+") ? order.photos.get(Integer.parseInt(number)) : null;
        return photo != null ? ok(obj("url", "data:image/jpeg;base64," + photo)) : error(BackendServer.NOT_FOUND, "order " + order.id + " has no photo " + number);
    }

    /** The feedback as the order's state gives it: rating, comment, the requirements named and the photos kept. */
    private static JsonObject feedbackState(Order order) {
        JsonObject feedback = order.feedback;
        JsonArray list = new JsonArray();
        for (Integer number : new java.util.TreeSet<>(order.photos.keySet())) {
            JsonObject photo = obj("number", number);
            photo.addProperty("available", true);
            list.add(photo);
        }
        JsonObject state = obj("rating", feedback.get("rating").getAsInt());
        if (feedback.has("comment")) state.add("comment", feedback.get("comment"));
        JsonArray attributes = new JsonArray();
        if (feedback.has("requirements")) {
            for (JsonElement id : feedback.getAsJsonArray("requirements")) attributes.add(obj("id", id.getAsLong()));
        }
        state.add("attributes", attributes);
        state.add("photos", list);
        return state;
    }

    JsonObject withOrder(String auth, String orderId, Function<Order, JsonObject> action) {
        JsonObject client = client(auth);
        if (client == null) return wrongAuth();
        Order order = orderId != null && orderId.matches("\\d+") ? orders.get(Long.parseLong(orderId)) : null;
        if (order == null || order.clientId != client.get("client_id").getAsInt()) {
            return error(BackendServer.NOT_FOUND, "unknown order " + orderId);
        }
        return action.apply(order);
    }

    /** The route as the straight lines between the addresses. */
    private static JsonArray route(JsonArray addresses) {
        JsonArray route = new JsonArray();
        for (JsonElement a : addresses) {
            JsonObject point = new JsonObject();
            point.add("lat", a.getAsJsonObject().get("lat"));
            point.add("lon", a.getAsJsonObject().get("lon"));
            route.add(point);
        }
        return route;
    }

    /** The addresses that have a place: one typed with none found (0,0) is not on the route. */
    private static JsonArray placed(JsonArray addresses) {
        JsonArray placed = new JsonArray();
        for (JsonElement a : addresses) {
            if (a.getAsJsonObject().get("lat").getAsDouble() != 0 || a.getAsJsonObject().get("lon").getAsDouble() != 0) placed.add(a);
        }
        return placed;
    }

    /** Metres along the addresses, on a sphere. */
    static double length(JsonArray addresses) {
        double metres = 0;
        for (int i = 1; i < addresses.size(); i++) {
            JsonObject a = addresses.get(i - 1).getAsJsonObject();
            JsonObject b = addresses.get(i).getAsJsonObject();
            double lat1 = Math.toRadians(a.get("lat").getAsDouble());
            double lat2 = Math.toRadians(b.get("lat").getAsDouble());
            double dLat = lat2 - lat1;
            double dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
            metres += 2 * 6371000.0d * Math.asin(Math.sqrt(h));
        }
        return metres;
    }

    static String field(JsonObject body, String key) {
        return body != null && body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }
}
