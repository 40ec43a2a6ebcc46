/*
 * Sends address searches to the backend and turns the replies into SearchPlace lists. findPlaces
 * posts a JSON body to forwardGeocode with the text, the city filter, the address type, the
 * suggestion, the provider and the latitude and longitude from AppSettings. findNearestPlaces
 * sends the query's point to reverseGeocode, along with flags built from the provider name. Both
 * replies go through places(), which reads the "addresses" array with one shared Gson. The
 * provider is read from the customization on every call, so a changed setting applies from the
 * next request.
 */
package app.geo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import app.search.GeoQuery;
import app.search.SearchFilter;
import app.search.SearchPlace;
import menu.SavedAddressType;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;

/**
 * Finds addresses through the company's server: by text (forwardGeocode) and by a point
 * (reverseGeocode). The provider type (customization "geo_provider", a ProviderType name) tells
 * the server which geocoders to ask.
 */
public class GeoServiceManager {
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still build
     * only one manager.
     */
    private static GeoServiceManager instance;

    private final Gson gson = new Gson();

    public static synchronized GeoServiceManager getInstance() {
        if (instance == null) instance = new GeoServiceManager();
        return instance;
    }

    public MapProvider.ProviderType getProviderType() {
        JsonObject customization = settings.AppSettings.getInstance().getCustomization();
        // With no customization or no "geo_provider" key, name is null and equalsIgnoreCase never
        // matches, so the loop falls through to TAXI_MASTER; "google" in any case matches GOOGLE.
        String name = customization != null && customization.has("geo_provider")
                ? customization.get("geo_provider").getAsString() : null;
        for (MapProvider.ProviderType type : MapProvider.ProviderType.values()) {
            if (type.name().equalsIgnoreCase(name)) return type;
        }
        return MapProvider.ProviderType.TAXI_MASTER;
    }

    /** The places whose address matches the text, for the address type being chosen. */
    public ArrayList<SearchPlace> findPlaces(String search, SearchFilter filter, SavedAddressType type, String suggestion)
            throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("text", search);
        body.addProperty("city", filter != null ? filter.getCity() : null);
        // The enum name is sent lower-cased, and a null type or filter puts a JSON null in the
        // body.
        body.addProperty("address_type", type != null ? type.name().toLowerCase() : null);
        body.addProperty("suggestion", suggestion);
        body.addProperty("provider", getProviderType().name().toLowerCase());
        body.addProperty("lat", AppSettings.getLatitude());
        body.addProperty("lon", AppSettings.getLongitude());
        return places(TaxophoneApi.execute(TaxophoneApi.service().forwardGeocodeWithTM(TaxophoneApi.url("forwardGeocode"), body)));
    }

    /** The addresses nearest to the query's point, nearest first. */
    public ArrayList<SearchPlace> findNearestPlaces(GeoQuery query) throws Exception {
        // The three booleans after "1" come from this name: TM_GEO_SERVICE_AND_GOOGLE gives true,
        // true, false, and TAXI_MASTER_THEN_DOUBLE_GIS gives false, true, true.
        String provider = getProviderType().name();
        return places(TaxophoneApi.execute(TaxophoneApi.service().reverseGeocodeWithTM(TaxophoneApi.url("reverseGeocode"),
                false, true, true, null, null, null, "1",
                provider.contains("GOOGLE"), provider.startsWith("TAXI_MASTER") || provider.startsWith("TM_"),
                provider.contains("DOUBLE_GIS"), query.getLatitude(), query.getLongitude(), null, null)));
    }

    private ArrayList<SearchPlace> places(JsonObject data) {
        ArrayList<SearchPlace> places = new ArrayList<>();
        // A null reply or one without "addresses" gives an empty list rather than null, so callers
        // can iterate without checks.
        if (data != null && data.has("addresses")) {
            for (JsonElement element : data.getAsJsonArray("addresses")) {
                places.add(gson.fromJson(element, SearchPlace.class));
            }
        }
        return places;
    }
}
