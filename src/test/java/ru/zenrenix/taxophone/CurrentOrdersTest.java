package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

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
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import session.SessionManager;

/** A second order placed by the main screen's order button while the first is active; the orders button lists both, each row with its state as its order's screen titles it; a tap on each opens its own order's screen; the one cancelled there leaves the list and the button's count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurrentOrdersTest {
    private final long[] placed = new long[2];

    @After
    public void cancelTheOrders() throws Exception {
        SelectCrewTest.closeScreens();
        for (long orderId : placed) {
            if (orderId == 0) continue;   // cancelled by the test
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
            assertEquals(SelectCrewTest.title(screen), state(list, row));   // the row reads as the order's screen
        }
        assertEquals(new HashSet<>(Arrays.asList(waiting, assigned)), opened);

        SelectCrewTest.closeScreens();
        SelectCrewTest.confirmCancelFor(SelectCrewTest.openAndTapCancel(), 1);   // the first order, still looking for a car
        placed[0] = 0;
        RecyclerView left = SelectCrewTest.currentOrders().findViewById(R.id.current_orders_list);
        MainActivity main = (MainActivity) SelectCrewTest.OPENED.get(SelectCrewTest.OPENED.size() - 1).get();
        AppLauncher.waitWhileTimePasses(() -> {
            left.requestLayout();
            return left.getChildCount() == 1 && state(left, 0).startsWith("A car is on its way")
                    && "1".equals(((TextView) main.findViewById(R.id.orders_count)).getText().toString());   // the button's count follows its next poll
        });
        assertEquals("1", ((TextView) main.findViewById(R.id.orders_count)).getText().toString());
    }

    /** The state the orders list's row shows. */
    private static String state(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.current_order_state)).getText().toString();
    }
}
