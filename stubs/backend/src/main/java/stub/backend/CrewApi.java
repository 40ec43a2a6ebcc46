/*
 * Part of the taxi backend stand-in (stubs/backend), not the real server: what the order screen
 * asks about the crews of an order. The assigned car moves along the straight line from where it
 * stood to the pickup while the order is car_assigned, and from the pickup to the destination
 * while the client is inside. In a car class with an auction every free crew of the class bids for
 * a new order (the fare and the client's addition, more the farther the crew); the client takes
 * one bid or refuses it (cancelAuction: that crew bids no more for the order). The free crews
 * nearest the pickup may be chosen (each at the order's fare, with the list the client put its
 * driver on); cancelling costs the class's start price once a car is on its way and its minimal
 * cost once the car waits.
 * A test's own calls post the driver's chat message (driverSays) and run an order's clock on by a
 * step (stepOrder).
 */
package stub.backend;

import static stub.backend.BackendServer.error;
import static stub.backend.BackendServer.obj;
import static stub.backend.BackendServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CrewApi {
    private final OrderApi orders;
    /** "orderId:crewId" of each bid the client refused. */
    private final java.util.Set<String> refused = new java.util.HashSet<>();

    CrewApi(OrderApi orders) {
        this.orders = orders;
    }

    /** The answer to a crew endpoint, or null when the method is not one of them. */
    public JsonObject answer(String method, Map<String, String> q, String auth, JsonObject body) {
        synchronized (orders) {
            switch (method) {
                case "getOptimalCrews": return orders.withOrder(auth, OrderApi.field(body, "order_id"), this::nearest);
                case "acceptAuction": return orders.withOrder(auth, OrderApi.field(body, "order_id"), o -> accept(o, OrderApi.field(body, "crew_id")));
                case "cancelAuction": return orders.withOrder(auth, OrderApi.field(body, "order_id"), o -> refuse(o, OrderApi.field(body, "crew_id")));
                case "checkCancelOrderPenalty": return orders.withOrder(auth, q.get("order_id"), this::penalty);
                case "getOrderCancelReasons": return ok(obj("reasons", orders.seed.getAsJsonArray("cancel_reasons").deepCopy()));
                case "connectClientAndDriver": return orders.withOrder(auth, OrderApi.field(body, "order_id"), this::connect);
                default: return null;
            }
        }
    }

    /** Posts the message of the order's driver, as the driver's app would. */
    public void driverSays(long orderId, String text) {
        synchronized (orders) {
            OrderApi.Order order = orders.orders.get(orderId);
            JsonObject message = obj("id", orders.nextMessageId++);
            message.addProperty("order_id", orderId);
            message.addProperty("message", text);
            message.addProperty("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
            message.addProperty("from_client", false);
            message.addProperty("read", false);
            order.chat.add(message);
        }
    }

    /** Runs the order's clock on by one step. */
    public void stepOrder(long orderId) {
        synchronized (orders) {
            orders.orders.get(orderId).startAt -= orders.stepMillis;
        }
    }

    static boolean isAuction(JsonObject group) {
        return group != null && group.has("auction") && group.get("auction").getAsBoolean();
    }

    /** The free crews of the order's class, nearest to its pickup first, with their distance. */
    private List<JsonObject> freeCrews(OrderApi.Order order) {
        JsonObject pickup = order.request.getAsJsonArray("addresses").get(0).getAsJsonObject();
        List<JsonObject> crews = new ArrayList<>();
        for (JsonElement c : orders.seed.getAsJsonArray("crews")) {
            JsonObject crew = c.getAsJsonObject();
            if (crew.get("crew_group_id").equals(order.request.get("crew_group_id")) && !orders.isBusy(crew)) {
                JsonObject free = crew.deepCopy();
                JsonArray line = new JsonArray();
                line.add(crew);
                line.add(pickup);
                free.addProperty("distance", Math.round(OrderApi.length(line)));
                free.addProperty("favourite_kind", orders.favouriteKinds.getOrDefault(order.clientId + ":" + crew.get("crew_id").getAsString(), "usual"));
                crews.add(free);
            }
        }
        crews.sort(Comparator.comparingLong(c -> c.get("distance").getAsLong()));
        return crews;
    }

    /** The free crews nearest the pickup, each at the order's fare (driver_cost). */
    private JsonObject nearest(OrderApi.Order order) {
        JsonArray list = new JsonArray();
        for (JsonObject crew : freeCrews(order)) {
            crew.addProperty("driver_cost", order.cost);
            list.add(crew);
        }
        return ok(obj("crews", list));
    }

    /** The bids of an auction order still looking for a car: each free crew asks more the farther it is. */
    JsonArray bids(OrderApi.Order order) {
        JsonArray bids = new JsonArray();
        if (!"new".equals(order.state) || !isAuction(orders.group(order.request.get("crew_group_id").getAsInt()))) return bids;
        for (JsonObject crew : freeCrews(order)) {
            if (refused.contains(order.id + ":" + crew.get("crew_id").getAsString())) continue;
            double tips = order.request.has("tips") ? order.request.get("tips").getAsDouble() : 0;
            crew.addProperty("driver_cost", Math.round((order.cost + tips) * (1 + crew.get("distance").getAsLong() / 100000.0d)));
            crew.addProperty("offer_time", Math.max(1, crew.get("distance").getAsLong() / 500) + " min");
            bids.add(crew);
        }
        return bids;
    }

    private JsonObject accept(OrderApi.Order order, String crewId) {
        for (JsonElement bid : bids(order)) {
            if (bid.getAsJsonObject().get("crew_id").getAsString().equals(crewId)) {
                order.cost = bid.getAsJsonObject().get("driver_cost").getAsDouble();
                order.request.remove("tips");   // the client's addition is in the bid taken
                bid.getAsJsonObject().remove("driver_cost");
                order.crew = bid.getAsJsonObject();
                order.state = "car_assigned";
                order.startAt = System.currentTimeMillis() - orders.stepMillis;
                return ok(obj("order_id", order.id));
            }
        }
        return error(BackendServer.BAD_PARAMS, "crew " + crewId + " made no bid for order " + order.id);
    }

    /** The client refused the crew's bid: the crew bids no more for the order. */
    private JsonObject refuse(OrderApi.Order order, String crewId) {
        refused.add(order.id + ":" + crewId);
        return ok(obj("order_id", order.id));
    }

    private JsonObject penalty(OrderApi.Order order) {
        orders.advance(order);
        JsonObject group = orders.group(order.request.get("crew_group_id").getAsInt());
        double penalty = "car_assigned".equals(order.state) ? group.getAsJsonObject("tariff").get("start").getAsDouble()
                : "crew_at_place".equals(order.state) ? group.get("minimal_cost").getAsDouble() : 0;
        return ok(obj("penalty", penalty));
    }

    private JsonObject connect(OrderApi.Order order) {
        orders.advance(order);
        if (order.crew == null || !order.crew.has("driver_phone")) return error(BackendServer.NOT_FOUND, "order " + order.id + " has no driver");
        return ok(obj("phone", order.crew.get("driver_phone").getAsString()));
    }

    /**
     * Puts the crew where it is at this point of the state: on its way to the pickup (car_assigned),
     * there (crew_at_place), on the way to the destination (client_inside), at the destination after.
     */
    static void place(JsonObject crew, JsonArray addresses, String state, double done) {
        JsonObject from = "car_assigned".equals(state) ? crew.deepCopy() : addresses.get(0).getAsJsonObject();
        JsonObject to = "car_assigned".equals(state) || "crew_at_place".equals(state) ? addresses.get(0).getAsJsonObject()
                : addresses.get(addresses.size() - 1).getAsJsonObject();
        if (!"car_assigned".equals(state) && !"client_inside".equals(state)) done = 1;
        for (String key : new String[]{"lat", "lon"}) {
            crew.addProperty(key, from.get(key).getAsDouble() + (to.get(key).getAsDouble() - from.get(key).getAsDouble()) * done);
        }
    }
}
