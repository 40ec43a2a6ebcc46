package map_models;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.crew.KeyPoint;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import utils.LatLon;

/**
 * One marker on the map. Its id tells what it stands for: a crew's id (positive), or
 * DEPARTURE_ID, ARRIVAL_ID, LOCATION_ID for the order's addresses and the device. A crew's marker
 * also carries the track points its icon is animated along.
 */
public class MapMarker {
    public static final int DEPARTURE_ID = -100;
    public static final int ARRIVAL_ID = -101;
    public static final int LOCATION_ID = -102;
    public static final int STOP_ID = -103;
    public static final int ROAD_EVENT_ID = -105;
    public static final int SPECIAL_POINT_ID = -108;

    public static final int TYPE_ADDRESS = 1;
    public static final int TYPE_LOCATION = 2;
    public static final int TYPE_ROUTE = 3;
    public static final int TYPE_CREW = 4;

    /** The icon types of a crew's marker (see CrewType.getIconResource). */
    public static final int ICON_FREE = 0;
    public static final int ICON_BUSY = 1;
    public static final int ICON_SELECTED = 2;

    private final Integer id;
    private final int type;
    private LatLng position;
    private final int iconResource;
    private final int layoutResource = R.layout.view_map_marker;
    private int crewGroupId;
    private long roadEventId = -1L;
    private float scale = 1f;
    private float rotation;
    private boolean busy;
    private boolean selected;
    private boolean animationCancelled;
    private Queue<KeyPoint> keyPoints = new LinkedList<>();
    private KeyPoint currentKeyPoint;
    private List<ImageView> imageViews;
    /** A road event's marker shows while the event lasts; null dates for others. */
    private Date startDate;
    private Date endDate;

    public MapMarker(Integer id, int type, LatLng position, int iconResource) {
        this.id = id;
        this.type = type;
        this.position = position;
        this.iconResource = iconResource;
    }

    /** The order's departure (departure true) or arrival address. */
    public MapMarker(LatLon address, boolean departure) {
        this(departure ? DEPARTURE_ID : ARRIVAL_ID, TYPE_ADDRESS,
                new LatLng(address.getLatitude(), address.getLongitude()), R.drawable.round_marker);
    }

    public MapMarker(Location location) {
        this(LOCATION_ID, TYPE_LOCATION, new LatLng(location.getLatitude(), location.getLongitude()),
                R.drawable.round_marker);
    }

    /** A point marker; a route drawn as a line is not. */
    public boolean isMarker() {
        return true;
    }

    /** Markers of addresses and places stay put; a crew's marker (positive id) moves along its track. */
    public boolean hasFixedPosition() {
        return id == null || id < 0;
    }

    public Integer getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getIconResource() {
        return iconResource;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Where a crew's marker stands as it moves along its track. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** A marker with a position is drawn; a route (a line) has none. */
    public boolean isVisible() {
        return position != null;
    }

    /** The look of the marker: free, busy or selected (see getIconType). */
    public int getState() {
        return getIconType(0);
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public double getLatitude() {
        return position != null ? position.latitude : 0.0d;
    }

    public double getLongitude() {
        return position != null ? position.longitude : 0.0d;
    }

    /** Both coordinates are set: exactly 0.0 on either axis counts as unset. */
    public boolean isValid() {
        return getLatitude() != 0.0d && getLongitude() != 0.0d;
    }

    /** The layout the marker's icon view is built from. */
    public int getLayoutResource() {
        return layoutResource;
    }

    /** The marker's icon images; the first is tagged with the marker's id. */
    public List<ImageView> getImageViews() {
        if (imageViews == null) {
            if (iconResource == 0) return Collections.emptyList();
            ImageView image = new ImageView(TaxophoneApplication.instance());
            image.setImageResource(iconResource);
            image.setTag(id);
            imageViews = Collections.singletonList(image);
        }
        return imageViews;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    /** The icon type of a crew's marker: the selected crew's, a busy crew's or a free one's, at any size. */
    public int getIconType(int size) {
        return selected ? ICON_SELECTED : busy ? ICON_BUSY : ICON_FREE;
    }

    /** The road event the marker shows, -1 for none. */
    public long getRoadEventId() {
        return roadEventId;
    }

    public void setRoadEventId(long roadEventId) {
        this.roadEventId = roadEventId;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Queue<KeyPoint> getKeyPoints() {
        return keyPoints;
    }

    public void setKeyPoints(Queue<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints;
    }

    /** The track point the icon is moving from, null when it stands still. */
    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public void setCurrentKeyPoint(KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public boolean isAnimationCancelled() {
        return animationCancelled;
    }

    public void setAnimationCancelled(boolean animationCancelled) {
        this.animationCancelled = animationCancelled;
    }
}
