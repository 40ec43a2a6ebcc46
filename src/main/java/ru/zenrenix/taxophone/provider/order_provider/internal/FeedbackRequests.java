package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import session.SessionManager;

/**
 * The ride's rating to the backend (sendFeedback), and the checks and texts it rests on.
 */
public class FeedbackRequests {
    private FeedbackRequests() {
    }

    /** Rating 1 to 5, the comment, and the requirements the client named in the feedback. */
    public static Boolean send(List<Requirement> requirements, int rating, String comment, long orderId, String login) throws IOException {
        return send(requirements, rating, comment, orderId, login, null);
    }

    /**
     * As send, with the list the client puts the driver on ("favourite", "black" or "usual"); null
     * leaves the driver where he is.
     */
    public static Boolean send(List<Requirement> requirements, int rating, String comment, long orderId, String login,
                               String listType) throws IOException {
        JsonObject body = new JsonObject();
        if (listType != null) body.addProperty("favourite_kind", listType);
        body.addProperty("order_id", orderId);
        body.addProperty("rating", rating);
        body.addProperty("comment", comment);
        JsonArray named = new JsonArray();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement != null && requirement.isSelectedFeedback()) {
                    named.add(requirement.getRequirementId());
                }
            }
        }
        body.add("requirements", named);
        TaxophoneApi.execute(TaxophoneApi.service().sendFeedback(TaxophoneApi.url("sendFeedback"), SessionManager.getInstance().getSessionId(), body));
        return Boolean.TRUE;
    }

    /** A photo of the feedback, JPEG in Base64, numbered from 1 in the order's feedback. */
    public static boolean sendPhoto(long orderId, int number, String photo) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("order_id", orderId);
        body.addProperty("number", number);
        body.addProperty("photo", photo);
        TaxophoneApi.execute(TaxophoneApi.service().sendFeedbackPhoto(TaxophoneApi.url("sendFeedbackPhoto"), SessionManager.getInstance().getSessionId(), body));
        return true;
    }

    /** A rating (type) of 1 to 5 with its comment. */
    public static Boolean check(int type, String value) {
        return type >= 1 && type <= 5 && value != null;
    }

    /** As check, for an order the server has finished. */
    public static boolean checkNotes(int type, String value, long orderId) throws IOException {
        return check(type, value) && "finished".equals(OrderStateRequests.fetch(String.valueOf(orderId)).getState());
    }

    /** The server's text of the order's state: 0 its title, 1 its subtitle, else its details. */
    public static String fetchText(long orderId, int type) throws IOException {
        OrderForStateResponse state = OrderStateRequests.fetch(String.valueOf(orderId));
        return type == 0 ? state.getStatusTitle() : type == 1 ? state.getStatusSubtitle() : state.getStatusDetails();
    }
}
