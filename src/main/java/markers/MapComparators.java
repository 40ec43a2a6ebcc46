package markers;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import app.crew.Crew;
import geo.GeoPoint2;
import map_models.MapMarker;
import road_event_models.RoadEvent;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.map.maps.RouteTrack;
import specialpoints.SpecialPoint;

/**
 * Builds the map's markers from the order's addresses, the crews, the routes and the special
 * points. Marker ids: a crew's id, or DEPARTURE_ID, ARRIVAL_ID, STOP_ID, SPECIAL_POINT_ID; a route
 * takes the id it is given (-104 the order's route, -106 the ride's track, -107 the crew's way to
 * the departure).
 */
public final class MapComparators {
    private MapComparators() {
    }

    /** The icon size (px) crew markers are drawn at. */
    public static int getMarkerIconSize() {
        return TaxophoneApplication.instance().getResources().getDimensionPixelSize(R.dimen.map_marker_icon_size);
    }

    /** Draw order: routes first, then crews, then the order's own markers on top. */
    public static Comparator<MapMarker> getPriorityComparator() {
        return (a, b) -> Integer.compare(priority(a), priority(b));
    }

    private static int priority(MapMarker marker) {
        if (!marker.isMarker()) return 0;
        return marker.getType() == MapMarker.TYPE_CREW ? 1 : 2;
    }

    /** The address's marker by its place in the route; null for no address or one without coordinates. */
    public static MapMarker createAddressMarker(AddressItem item) {
        if (item == null || item.address == null || !item.address.isValid()) {
            return null;
        }
        switch (item.type) {
            case AddressItem.DEPARTURE:
                return new MapMarker(item.address, true);
            case AddressItem.STOP:
                return createIntermediateMarker(item);
            default:
                return new MapMarker(item.address, false);
        }
    }

    /** A stop of the route; null for no address or one without coordinates. */
    public static MapMarker createIntermediateMarker(AddressItem item) {
        if (item == null || item.address == null || !item.address.isValid()) {
            return null;
        }
        return new MapMarker(MapMarker.STOP_ID, MapMarker.TYPE_ADDRESS,
                new LatLng(item.address.getLatitude(), item.address.getLongitude()), R.drawable.round_marker);
    }

    /** A crew's marker, turned the way the crew drives and moving along its track points. */
    public static MapMarker createCrewMarker(Crew crew, boolean busy) {
        MapMarker marker = new MapMarker(crew.getCrewId(), MapMarker.TYPE_CREW,
                new LatLng(crew.getLatitude(), crew.getLongitude()), R.drawable.ic_crew_marker);
        marker.setCrewGroupId(crew.getCrewGroupId());
        marker.setRotation(crew.getDirection());
        marker.setBusy(busy);
        if (crew.getKeyPoints() != null) {
            marker.setKeyPoints(new LinkedList<>(crew.getKeyPoints()));
        }
        return marker;
    }

    /** A crew of a past order: where it stood, without a track. */
    public static MapMarker createHistoryCrewMarker(Crew crew) {
        MapMarker marker = createCrewMarker(crew, false);
        marker.setKeyPoints(new LinkedList<>());
        return marker;
    }

    /** A special-transport unit's crew. */
    public static MapMarker createJaldaToMarker(Crew crew) {
        return createCrewMarker(crew, false);
    }

    /** The crews with coordinates; the selected crew (if any) is marked as such. */
    public static List<MapMarker> createCrewMarkers(List<Crew> crews, Crew selectedCrew) {
        List<MapMarker> markers = new ArrayList<>();
        if (crews == null) {
            return markers;
        }
        for (Crew crew : crews) {
            if (crew != null && crew.isValid()) {
                MapMarker marker = createCrewMarker(crew, false);
                marker.setSelected(crew.equals(selectedCrew));
                markers.add(marker);
            }
        }
        return markers;
    }

    public static List<MapMarker> createAvailableCrewMarkers(List<Crew> crews) {
        return createCrewMarkers(crews, null);
    }

    /** The special-transport units on the map. */
    public static List<MapMarker> createSpecialCrewMarkers(List<Crew> crews) {
        return createCrewMarkers(crews, null);
    }

    /**
     * The route's addresses, then the crews (the selected one marked). With moving false the crews
     * stand where they are, without their track points.
     */
    public static List<MapMarker> createMarkers(List<Crew> crews, List<AddressItem> addresses, Crew selectedCrew,
                                                boolean moving) {
        List<MapMarker> markers = new ArrayList<>();
        if (addresses != null) {
            for (AddressItem item : addresses) {
                MapMarker marker = createAddressMarker(item);
                if (marker != null) {
                    markers.add(marker);
                }
            }
        }
        for (MapMarker marker : createCrewMarkers(crews, selectedCrew)) {
            if (!moving) {
                marker.setKeyPoints(new LinkedList<>());
            }
            markers.add(marker);
        }
        return markers;
    }

    /** A route through the points, drawn as a line. */
    public static MapMarker createRouteMarker(GeoPoint2[] points, int id) {
        return new RouteTrack(id, points);
    }

    public static List<MapMarker> createSpecialPointMarkers(List<SpecialPoint> specialPoints) {
        List<MapMarker> markers = new ArrayList<>();
        for (SpecialPoint point : specialPoints) {
            if (point instanceof RoadEvent && point.isValid()) {
                MapMarker marker = new MapMarker(MapMarker.ROAD_EVENT_ID, MapMarker.TYPE_ADDRESS,
                        new LatLng(point.getLatitude(), point.getLongitude()), R.drawable.ic_road_event);
                marker.setRoadEventId(((RoadEvent) point).getId());
                markers.add(marker);
            } else if (point != null && point.isValid()) {
                markers.add(new MapMarker(MapMarker.SPECIAL_POINT_ID, MapMarker.TYPE_ADDRESS,
                        new LatLng(point.getLatitude(), point.getLongitude()), R.drawable.round_marker));
            }
        }
        return markers;
    }

    /** The crew's icon drawn with its crew type's own picture, at the scale. */
    public static Bitmap createCrewBitmap(Crew crew, CrewType crewType, float scale) {
        Bitmap image = CrewType.getImage(crewType.getImageId());
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
