package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cities.City;
import crewtypes.CrewTypesProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;

/** J22: the order placed through OrderManager is the backend's new order. */
@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    @Test
    public void thePlacedOrderIsNewOnTheBackend() throws Exception {
        City city = AppLauncher.signInInDefaultCity("+7 900 000-00-03");
        CrewTypesProvider.getInstance().load().blockingAwait();

        OrderManager manager = OrderManager.getInstance();
        manager.setDepartureAddress(AppLauncher.point(city.getCenter().getLatitude(), city.getCenter().getLongitude(), "Station"));
        manager.setArrivalAddress(AppLauncher.point(city.getCenter().getLatitude() + 0.02, city.getCenter().getLongitude(), "Airport"));
        manager.resetUuid();
        OrderForCreatingResponse created = manager.getOrderObservable().blockingGet();

        assertTrue(created.isSuccess());
        assertEquals("new", manager.fetchOrderStateById(created.getOrderId()).blockingGet().getState());
    }

}
