package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import addresses.RideStatus;
import company.Company;
import crewtypes.CrewTypesProvider;
import geo.GeoPoint2;
import ordermodels.ActiveOrder;
import ordermodels.Order;
import ordermodels.OrderReview;
import ordersettings.OrderSettings;
import order.OrderCrewIds;
import ordersettings.OrderStorage;
import prefs.CardStorage;
import retrofit2.Call;
import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import session.SessionManager;
import utils.DateUtils;

/**
 * The order's requests to the backend (create, change, cancel, drop the crew, route, state), on
 * the calling thread, and what the app keeps of an order on the device.
 */
public class OrderRepository {
    /** A state fetched less than this long ago is recent. */
    private static final long RECENT_MILLIS = 30_000L;

    private OrderForStateResponse lastState;
    private long lastStateMillis;

    private static String token() {
        return SessionManager.getInstance().getSessionId();
    }

    private static String companyKey() {
        Company company = SessionManager.getInstance().getCompany();
        return company != null ? String.valueOf(company.getId()) : null;
    }

    /** The whole answer, error codes included: {"code", "descr", "data"}. */
    private static JsonObject answer(Call<JsonObject> call) throws IOException {
        Response<JsonObject> response = call.execute();
        if (response.body() == null) {
            throw new TaxophoneApi.ApiException(response.code(), response.message());
        }
        return response.body();
    }

    /**
     * Sends the draft as an order: its route, crew type, time, passenger and comment. The draft's
     * uuid is the duplicate lock, so a repeated request gives the same order.
     */
    public OrderForCreatingResponse createOrder(String token, ActiveOrder draft) throws IOException {
        JsonObject body = new JsonObject();
        JsonArray addresses = new JsonArray();
        Gson gson = new Gson();
        for (RideStatus point : draft.getAddresses()) {
            if (point != null) {
                addresses.add(gson.toJsonTree(point));
            }
        }
        body.add("addresses", addresses);
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType != null) {
            body.addProperty("crew_group_id", crewType.getId());
        }
        body.addProperty("source_time_is_now", draft.isSourceTimeNow());
        if (draft.getOrderTime() != null) {
            body.addProperty("source_time", DateUtils.format(draft.getOrderTime()));
        }
        body.addProperty("comment", draft.getComment());
        body.addProperty("passenger_phone", draft.getPassengerPhone() != null ? draft.getPassengerPhone() : ordering.OrderManager.getInstance().getPhoneToDial());
        body.add("order_params", gson.toJsonTree(requirements.RequirementsProvider.getInstance().getSelectedFor(crewType)));
        ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions payment = app.payment.PaymentManager.getInstance().getPaymentOptions();
        body.addProperty("payment_method", payment.getPaymentType());
        body.addProperty("card_id", payment.isPayByCard() ? payment.getCardId() : null);
        body.addProperty("use_bonus", payment.isUseBonus());
        body.addProperty("bonus", payment.getBonusAmount());
        body.addProperty("promo_code", promo.PromoCodeProvider.getInstance().getPromoCode());
        body.addProperty("passenger_name", draft.getPassengerName());
        body.addProperty("flight_number", draft.getFlightNumber());
        String lock = draft.getUuid() != null ? draft.getUuid().toString() : null;
        return gson.fromJson(answer(TaxophoneApi.service().createOrder(TaxophoneApi.url("createOrder"), token, lock, body)),
                OrderForCreatingResponse.class);
    }

    private static void cancel(long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        TaxophoneApi.execute(TaxophoneApi.service().cancelOrder(TaxophoneApi.url("cancelOrder"), token(), body));
    }

    /** Cancels the order. */
    public void deleteOrder(Order order) throws IOException {
        cancel(order.getId());
    }

    /** Cancels the order being followed. */
    public void deleteActiveOrder(Order order) throws IOException {
        cancel(order.getId());
    }

    /** Removes the order from the client's list of orders. */
    public void deleteOrderById(long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        TaxophoneApi.execute(TaxophoneApi.service().deleteOrderFromHistory(TaxophoneApi.url("deleteOrderFromHistory"), token(), body));
    }

    /** Gives up the assigned crew: the server looks for a car again. */
    public void resetCrew(long orderId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("crew_id", 0);
        TaxophoneApi.execute(TaxophoneApi.service().setCrew(TaxophoneApi.url("setCrew"), token(), body));
    }

    /** The order's comment, as the server keeps it. */
    public String fetchNote(String token, long orderId) throws IOException {
        return fetch(orderId).getComment();
    }

    /** The route the car took, as far as the server has it. */
    public ArrayList<GeoPoint2> fetchRoute(long orderId) throws IOException {
        ArrayList<GeoPoint2> route = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement point : TaxophoneApi.execute(TaxophoneApi.service().getFactOrderRoute(
                TaxophoneApi.url("getFactOrderRoute"), orderId, token(), companyKey())).getAsJsonArray("route")) {
            route.add(gson.fromJson(point, GeoPoint2.class));
        }
        return route;
    }

    private OrderForStateResponse fetch(long orderId) throws IOException {
        OrderForStateResponse state = OrderStateRequests.fetch(String.valueOf(orderId));
        lastState = state;
        lastStateMillis = System.currentTimeMillis();
        return state;
    }

    /** The response's order as the server has it now. */
    public OrderForStateResponse fetchState(OrderForStateResponse response) throws IOException {
        return fetch(response.getOrderId());
    }

    /** The server's text for the order's state. */
    public String fetchStateText(long orderId) throws IOException {
        return fetch(orderId).getStatusTitle();
    }

    /** {"order_id", "crew_group_id"}: the order moved to another crew group. */
    public JsonObject buildFeedbackRequest(long orderId, int crewGroupId) {
        JsonObject request = new JsonObject();
        request.addProperty("order_id", orderId);
        request.addProperty("crew_group_id", crewGroupId);
        return request;
    }

    /** {"order_id", "tips"}: tips added to the order. */
    public JsonObject buildTipsRequest(long orderId, double tips) {
        JsonObject request = new JsonObject();
        request.addProperty("order_id", orderId);
        request.addProperty("tips", tips);
        return request;
    }

    /** Sends the change of the order and reads the server's answer. */
    public OrderReview.Result parseFeedbackResult(JsonObject request) throws IOException {
        JsonObject answer = answer(TaxophoneApi.service().updateOrder(TaxophoneApi.url("updateOrder"), token(), request));
        JsonObject data = answer.has("data") && answer.get("data").isJsonObject() ? answer.getAsJsonObject("data") : new JsonObject();
        return new OrderReview.Result(answer.get("code").getAsInt(),
                data.has("message") ? data.get("message").getAsString() : answer.get("descr").getAsString(),
                data.has("can_create_order") && data.get("can_create_order").getAsBoolean());
    }

    public void saveRequirements(String requirements, String orderId, String login) {
        OrderStorage.saveRequirements(orderId, login, requirements);
    }

    public String getOrderCode(String orderId, String login) {
        return OrderStorage.getCode(orderId, login);
    }

    public void resetRoutes(String orderId, String login) {
        OrderStorage.clearRoute(orderId, login);
    }

    /** The fare estimate asks for the route. */
    public boolean isNeedRoute() {
        return OrderSettings.isAutoRoute();
    }

    public boolean isLoaded() {
        return lastState != null;
    }

    public boolean isCachedRecently() {
        return lastState != null && System.currentTimeMillis() - lastStateMillis < RECENT_MILLIS;
    }

    /** The last state fetched is a final one. */
    public boolean isCompleted() {
        return lastState != null && Order.getFinalStates().contains(lastState.getState());
    }

    /** A car was assigned in the last state fetched. */
    public boolean isDriverOnline() {
        return lastState != null && lastState.getCrew() != null;
    }

    /** Requirements of the order have to be checked by the server. */
    public boolean isCheckRequired(List<Long> options) {
        return options != null && !options.isEmpty();
    }

    /** The company's crew types are known. */
    public boolean isTypeAvailable() {
        return CrewTypesProvider.getInstance().getData() != null && !CrewTypesProvider.getInstance().getData().getCrewTypes().isEmpty();
    }

    public boolean isSearchAllowed() {
        return OrderSettings.isSearchAvailable();
    }

    /** The order is still open with the same crew. */
    public Boolean checkState(String token, OrderCrewIds ids) throws IOException {
        OrderForStateResponse state = fetch(ids.orderId);
        JsonObject crew = state.getCrew();
        return !Order.getFinalStates().contains(state.getState()) && crew != null && crew.has("crew_id") && crew.get("crew_id").getAsLong() == ids.crewId;
    }

    /** The order has not been cancelled. */
    public Boolean checkCanceled(String token, OrderCrewIds ids) throws IOException {
        return !"aborted".equals(fetch(ids.orderId).getState());
    }

    /** The bank cards kept for the account. */
    public List<PaymentCard> getCards() {
        return CardStorage.getCards();
    }

    public boolean isCardValid(String cardId, List<PaymentCard> cards) {
        for (PaymentCard card : cards) {
            if (cardId.equals(card.getId())) return true;
        }
        return false;
    }
}
