package maps;

import android.content.Context;

import map.MapPreferences;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.TaxiMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

/**
 * Builds the map view for the map provider the company chose (MapPreferences): Yandex's maps by
 * YandexMapView; OpenStreetMap, custom and raster 2GIS tiles by osmdroid (TaxiMapView); Google's
 * maps by GoogleMapView, which also stands in for the 2GIS vector map, whose view is not part of
 * the app. A map with a listener is the order screen's: it geocodes the pin and puts the result
 * into the order.
 */
public class MapViewFactory {
    public MapViewBase create(Context context, MapViewBase.MapListener listener) {
        MapPreferences.MapProvider provider = MapPreferences.getInstance().getMapProvider();
        MapViewBase view;
        switch (provider) {
            case YANDEX:
                view = new YandexMapView(context);
                break;
            case OSM:
            case CUSTOM:
            case DOUBLE_GIS:
                view = new TaxiMapView(context);
                break;
            default:
                view = new GoogleMapView(context);
                break;
        }
        view.setMapType(provider);
        view.setListener(listener);
        view.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
        view.setShouldUseGeocoding(listener != null);
        return view;
    }
}
