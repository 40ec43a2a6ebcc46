package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import session.SessionManager;

/**
 * The ride's rating to the backend (sendFeedback).
 */
public class FeedbackRequests {
    private FeedbackRequests() {
    }

    /** Rating 1 to 5, the comment, and the requirements the client named in the feedback. */
    public static Boolean send(List<Requirement> requirements, int rating, String comment, long orderId, String login) throws IOException {
        JsonObject body = new JsonObject();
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
}
