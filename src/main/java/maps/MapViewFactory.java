package maps;

import android.content.Context;

import map.MapPreferences;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.TaxiMapView;

/**
 * Builds the map view for the map provider the company chose (MapPreferences). OpenStreetMap,
 * custom and raster 2GIS tiles are drawn by osmdroid (TaxiMapView); so are the other providers
 * while their own views are not part of the app. A map with a listener is the order screen's: it
 * geocodes the pin and puts the result into the order.
 */
public class MapViewFactory {
    public MapViewBase create(Context context, MapViewBase.MapListener listener) {
        MapPreferences.MapProvider provider = MapPreferences.getInstance().getMapProvider();
        MapViewBase view = new TaxiMapView(context);
        view.setMapType(provider);
        view.setListener(listener);
        view.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
        view.setShouldUseGeocoding(listener != null);
        return view;
    }
}
