package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cities.City;
import crewtypes.CrewTypesProvider;
import currentorders.CurrentOrdersPresenter;
import currentorders.CurrentOrdersTab;
import currentorders.CurrentOrdersView;
import modules.CurrentOrdersModule;
import ordering.OrderManager;


/** J25: the current orders screen lists the order placed, in its state on the backend stand-in; a tap opens its crew's screen. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    @Test
    public void thePlacedOrderIsListedInItsState() throws Exception {
        City city = AppLauncher.signInInDefaultCity("+7 900 000-00-25");
        CrewTypesProvider.getInstance().load().blockingAwait();
        OrderManager manager = OrderManager.getInstance();
        manager.setDepartureAddress(AppLauncher.point(city.getCenter().getLatitude(), city.getCenter().getLongitude(), "Station"));
        manager.setArrivalAddressDraft(AppLauncher.point(city.getCenter().getLatitude() + 0.02, city.getCenter().getLongitude(), "Airport"));
        manager.resetUuid();
        manager.getOrderObservable().blockingGet();

        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CurrentOrdersModule module = new CurrentOrdersModule(host);
        CurrentOrdersView view = module.view();
        CurrentOrdersPresenter presenter = module.presenter();
        host.setContentView((View) view);
        List<String> opened = new ArrayList<>();
        presenter.attachListener(new CurrentOrdersPresenter.Listener() {
            @Override public void openMainScreen() { opened.add("main"); }
            @Override public void openBundlesStatus() { opened.add("bundles"); }
            @Override public void openFinishOrder() { opened.add("finish"); }
            @Override public void onFinish() { }
            @Override public boolean handleError(Throwable throwable) { throw new AssertionError(throwable); }
            @Override public void openSelectCrew() { opened.add("crew"); }
        });
        presenter.showTab(CurrentOrdersTab.ORDERS);
        presenter.attachView(view);
        presenter.loadData();
        RecyclerView list = host.findViewById(R.id.current_orders_list);
        for (long end = System.currentTimeMillis() + 15_000; list.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Station → Airport", ((TextView) row.findViewById(R.id.current_order_title)).getText().toString());
        assertEquals("new", ((TextView) row.findViewById(R.id.current_order_state)).getText().toString());
        row.performClick();
        assertTrue(opened.contains("crew"));
    }

}
