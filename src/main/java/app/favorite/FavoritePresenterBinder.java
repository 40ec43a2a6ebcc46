/*
 * Assigns collaborators directly to fields of a BaseMapView, with one static setter per field and
 * no checks. Go by each body rather than the method name: setRouteProvider, for example, fills
 * appLogger, and setTariffProvider fills orderManager.
 */
package app.favorite;

import settings.Settings2;

import analytics.AddressSource;

import logging.AppLogger;

import app.places.GeoRepository;

import ordering.OrderManager;

import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;

public final class FavoritePresenterBinder {

    public static void setLocationProvider(BaseMapView view, GeoRepository provider) {
        view.geoRepository = provider;
    }

    public static void setAddressProvider(BaseMapView view, AddressSource provider) {
        view.addressSource = provider;
    }

    public static void setRouteProvider(BaseMapView view, AppLogger provider) {
        view.appLogger = provider;
    }

    public static void setTariffProvider(BaseMapView view, OrderManager provider) {
        view.orderManager = provider;
    }

    public static void setSavedAddressesProvider(BaseMapView view, SavedAddressesProvider provider) {
        view.savedAddressesProvider = provider;
    }

    public static void setSettingsStorage(BaseMapView view, Settings2 provider) {
        view.settings = provider;
    }
}
