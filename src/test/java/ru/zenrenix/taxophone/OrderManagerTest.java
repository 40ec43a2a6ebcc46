package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import addresses.RideStatus;
import cities.City;
import crewtypes.CrewTypesProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import session.SessionManager;

/** J22: the order placed through OrderManager is the backend's new order. */
@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {
    @Test
    public void thePlacedOrderIsNewOnTheBackend() throws Exception {
        AppLauncher.signIn("+7 900 000-00-03");
        SessionManager session = SessionManager.getInstance();
        City city = session.getDefaultCity();
        session.setCity(city);
        session.setCompany(session.getCompaniesForCity(city).get(0));
        CrewTypesProvider.getInstance().load().blockingAwait();

        OrderManager manager = OrderManager.getInstance();
        manager.setDepartureAddress(point(city.getCenter().getLatitude(), city.getCenter().getLongitude(), "Station"));
        manager.setArrivalAddress(point(city.getCenter().getLatitude() + 0.02, city.getCenter().getLongitude(), "Airport"));
        OrderForCreatingResponse created = manager.getOrderObservable().blockingGet();

        assertTrue(created.isSuccess());
        assertEquals("new", manager.fetchOrderStateById(created.getOrderId()).blockingGet().getState());
    }

    private static RideStatus point(double lat, double lon, String title) {
        RideStatus point = new RideStatus();
        point.setLatitude(lat);
        point.setLongitude(lon);
        point.setTitle(title);
        return point;
    }
}
