package ru.zenrenix.taxophone.view.view.map.maps;

import androidx.core.content.ContextCompat;

import geo.GeoPoint2;
import map_models.MapMarker;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A route drawn on the map as a line through its points. Its simplified ("balanced") points, once
 * worked out, are drawn instead; a highlighted route is drawn in the route colour, others dimmer.
 */
public class RouteTrack extends MapMarker {
    private final GeoPoint2[] points;
    private GeoPoint2[] balancedPoints;
    private boolean highlighted;

    public RouteTrack(Integer id, GeoPoint2[] points) {
        super(id, TYPE_ROUTE, null, 0);
        this.points = points;
    }

    @Override
    public boolean isMarker() {
        return false;
    }

    /** The crew's track (the ride's -106, the way to the pickup -107), which grows as the crew drives. */
    public boolean isLive() {
        Integer id = getId();
        return id != null && (id == -106 || id == -107);
    }

    public GeoPoint2[] getPoints() {
        return points;
    }

    public GeoPoint2[] getBalancedPoints() {
        return balancedPoints;
    }

    public void setBalancedPoints(GeoPoint2[] balancedPoints) {
        this.balancedPoints = balancedPoints;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public int getStrokeColor() {
        return ContextCompat.getColor(TaxophoneApplication.instance(),
                highlighted ? R.color.route_color : R.color.route_secondary_color);
    }

    public float getStrokeWidth() {
        return TaxophoneApplication.instance().getResources().getDimension(R.dimen.map_route_width);
    }
}
