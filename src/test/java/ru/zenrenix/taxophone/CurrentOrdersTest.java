package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ordersettings.OrderStorage;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import session.SessionManager;

/** J25: a second order placed by the main screen's order button while the first is active; the orders button lists both; a tap on each opens its own order's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurrentOrdersTest {
    private final long[] placed = new long[2];

    @After
    public void cancelTheOrders() throws Exception {
        SelectCrewTest.closeScreens();
        for (long orderId : placed) {
            JsonObject body = new JsonObject();
            body.addProperty("order_id", orderId);
            TaxophoneApi.execute(TaxophoneApi.service().cancelOrder(TaxophoneApi.url("cancelOrder"), SessionManager.getInstance().getSessionId(), body));
        }
        AppLauncher.endOrder();
    }

    @Test
    public void bothOrdersAreListedAndEachOpensItsOwn() throws Exception {
        long waiting = placed[0] = SelectCrewTest.placeOrder("+7 900 000-00-25", 1);
        long assigned = placed[1] = SelectCrewTest.placeNextOrder();
        AppLauncher.pointAtBackend().stepOrder(assigned);   // a car takes the second
        SelectCrewTest.closeScreens();   // the second order's screen left

        CurrentOrdersActivity orders = SelectCrewTest.currentOrders();
        RecyclerView list = orders.findViewById(R.id.current_orders_list);
        AppLauncher.waitWhileTimePasses(() -> {
            list.requestLayout();   // a layout pass, as the next frame on a device makes
            return list.getChildCount() == 2;
        });
        Set<Long> opened = new HashSet<>();
        for (int row = 0; row < 2; row++) {
            list.getChildAt(row).performClick();
            long orderId = OrderStorage.getSavedOrderId();   // the order the row selected
            SelectCrewActivity screen = SelectCrewTest.open(shadowOf(orders).getNextStartedActivity());
            opened.add(orderId);
            AppLauncher.waitWhileTimePasses(() -> orderId == assigned ? SelectCrewTest.title(screen).startsWith("A car is on its way")
                    : SelectCrewTest.title(screen).equals("Looking for a car"));
        }
        assertEquals(new HashSet<>(Arrays.asList(waiting, assigned)), opened);
    }
}
