package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import history.OrdersHistoryManager;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryScreenView;
import ui.orders_history.OrdersDisplayType;
import ui.orders_history.OrdersHistoryView;

/** J32: the history lists the client's past order from the stand-in, and deleting drops it there. */
@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTest {
    @Test
    public void thePastOrderIsListedAndDeleted() throws Exception {
        String token = AppLauncher.signIn("+7 900 000-00-32");
        JsonObject order = JsonParser.parseString("{\"crew_group_id\":1,\"addresses\":["
                + "{\"lat\":54.98,\"lon\":73.36,\"address\":\"Lenina 1\"},{\"lat\":55.0,\"lon\":73.4,\"address\":\"Mira 5\"}]}").getAsJsonObject();
        long orderId = TaxophoneApi.execute(TaxophoneApi.service().createOrder(TaxophoneApi.url("createOrder"), token, null, order))
                .get("order_id").getAsLong();
        JsonObject cancel = new JsonObject();
        cancel.addProperty("order_id", orderId);
        TaxophoneApi.execute(TaxophoneApi.service().cancelOrder(TaxophoneApi.url("cancelOrder"), token, cancel));

        List<OrdersHistoryItem> items = OrdersHistoryManager.getInstance().loadHistory().blockingGet();
        OrdersHistoryScreenView screen = new OrdersHistoryScreenView(RuntimeEnvironment.getApplication());
        List<OrdersHistoryItem> clicked = new ArrayList<>();
        screen.setListener(new OrdersHistoryView.Listener() {
            @Override public void onOrderClicked(OrdersHistoryItem item) { clicked.add(item); }
            @Override public void onOpen(OrdersDisplayType displayType) { }
            @Override public void onOptionsClicked(OrdersHistoryItem item) { }
        });
        screen.showOrders(items);
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);

        RecyclerView list = screen.findViewById(R.id.orders_history_list);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Lenina 1", ((TextView) row.findViewById(R.id.history_departure_address)).getText().toString());
        assertEquals("Mira 5", ((TextView) row.findViewById(R.id.history_arrival_address)).getText().toString());
        row.performClick();
        assertEquals(orderId, clicked.get(0).getOrderId());

        OrdersHistoryManager.getInstance().deleteOrder(items.get(0)).blockingAwait();
        assertTrue(OrdersHistoryManager.getInstance().loadHistory().blockingGet().isEmpty());
    }
}
