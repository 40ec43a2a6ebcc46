package ru.zenrenix.taxophone.ui.orders_history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import history.OrdersHistoryManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;
import stub.backend.BackendServer;

/** J33: a past trip rated from the order history reaches the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderFeedbackTest {
    @Test
    public void theRatingOfAPastTripReachesTheBackend() throws Exception {
        // a stand-in of its own whose orders move on every second, so the trip is over at once
        System.setProperty("backend.order.stepSeconds", "1");
        BackendServer backend = BackendServer.start(0);
        System.clearProperty("backend.order.stepSeconds");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", 0).edit().putString(TaxophoneApi.SERVER_URL, backend.url()).commit();
        String token = TaxophoneApi.service().fastAuth(TaxophoneApi.url("fastAuth"), "ru.zenrenix.taxophone",
                "Ann", "+7 900 000-00-33", "Y", null, null, false).execute().body()
                .getAsJsonObject("data").get("session_id").getAsString();
        SessionManager.getInstance().setSessionId(token);
        JsonObject order = JsonParser.parseString("{\"crew_group_id\":1,\"addresses\":["
                + "{\"lat\":54.98,\"lon\":73.36,\"address\":\"Lenina 1\"},{\"lat\":55.0,\"lon\":73.4,\"address\":\"Mira 5\"}]}").getAsJsonObject();
        TaxophoneApi.execute(TaxophoneApi.service().createOrder(TaxophoneApi.url("createOrder"), token, null, order));
        waitFor(() -> !OrdersHistoryManager.getInstance().loadHistory().blockingGet().isEmpty());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrdersHistoryActivity.start(host, false, null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        OrdersHistoryActivity activity = Robolectric.buildActivity(OrdersHistoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.orders_history_list);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        activity.findViewById(R.id.order_history_feedback).performClick();
        ((RatingBar) activity.findViewById(R.id.order_rating)).setRating(5f);
        activity.findViewById(R.id.send_comment_view).performClick();
        waitFor(() -> activity.findViewById(R.id.order_history_details).getVisibility() == View.VISIBLE);

        assertEquals(5, OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0).getHistoryItemDetails().getRating());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
