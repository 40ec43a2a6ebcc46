/*
 * Checks the order history against the backend. The test signs in from the side menu, then creates
 * an order with two addresses through the raw API and cancels it, so the order is a past one. It
 * opens the history screen, waits for the single row, checks its departure and arrival addresses,
 * and taps it to switch the presenter to order detail. Finally it deletes that order through the
 * history manager and reloads the history to see it empty.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import history.OrdersHistoryManager;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ui.orders_history.OrdersDisplayType;

/** The history, opened from the side menu, lists the client's past order from the stand-in, and deleting drops it there. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void thePastOrderIsListedAndDeleted() throws Exception {
        // The returned token authorises the raw API calls below, which go around the app's own
        // screens.
        String token = SideMenu.signIn("+7 900 000-00-32");
        // The first address is expected as the row's departure and the second as its arrival,
        // matching the assertions below.
        JsonObject order = JsonParser.parseString("{\"crew_group_id\":1,\"addresses\":["
                + "{\"lat\":54.98,\"lon\":73.36,\"address\":\"Lenina 1\"},{\"lat\":55.0,\"lon\":73.4,\"address\":\"Mira 5\"}]}").getAsJsonObject();
        long orderId = TaxophoneApi.execute(TaxophoneApi.service().createOrder(TaxophoneApi.url("createOrder"), token, null, order))
                .get("order_id").getAsLong();
        JsonObject cancel = new JsonObject();
        cancel.addProperty("order_id", orderId);
        // Cancelling ends the order, so the history has a past order to list.
        TaxophoneApi.execute(TaxophoneApi.service().cancelOrder(TaxophoneApi.url("cancelOrder"), token, cancel));

        OrdersHistoryActivity screen = SideMenu.open(R.id.side_menu_history, OrdersHistoryActivity.class);
        RecyclerView list = screen.findViewById(R.id.orders_history_list);
        // The list fills after the screen opens, so its child count is polled until exactly one
        // row is laid out.
        AppLauncher.waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Lenina 1", ((TextView) row.findViewById(R.id.history_departure_address)).getText().toString());
        assertEquals("Mira 5", ((TextView) row.findViewById(R.id.history_arrival_address)).getText().toString());
        // A tap on the row must switch the presenter from the list to that order's detail.
        row.performClick();
        assertEquals(OrdersDisplayType.ORDER_DETAIL, screen.presenter.currentDisplayType());

        // Deletes the first item of a freshly loaded history and blocks until the deletion
        // completes, so the next load sees its result.
        OrdersHistoryManager.getInstance().deleteOrder(OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0)).blockingAwait();
        // An empty history shows that the single order was removed.
        assertTrue(OrdersHistoryManager.getInstance().loadHistory().blockingGet().isEmpty());
    }
}
