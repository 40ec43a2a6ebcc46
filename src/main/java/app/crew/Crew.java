/*
 * Models one crew, a car with its driver, as a map point. It can be built from three sources: a
 * driver-side record, a server tracking response with a trail of timed coordinates, or a
 * special-transport assignment. It can also be filled field by field through Gson or setters. Each
 * constructor copies only what its source carries, so the getters must cope with nulls and zeros.
 * Distance is measured to the arrival point of the order held by OrderManager, and type icons come
 * from a static cache that every instance shares.
 */
package app.crew;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;

import settings.Settings2;

import settings.AppSettings;

import app.utils.CommonUtils;
import utils.LatLon;
import app.utils.Titled;
import app.utils.Strings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.AnyCrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToCrew;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import addresses.Address;
import app.drivers.DriverCrew;
import ordermodels.Order;
import ordering.OrderManager;
import session.UserSession;

public class Crew implements LatLon, Titled, Serializable {

    /**
     * Shared by all crews and indexed by crew type image id minus one, so image ids must lie in 1
     * through 11. Slots fill lazily in loadTypeIcon and are never cleared here.
     */
    private static final Drawable[] typeIconCache = new Drawable[11];

    /**
     * Built once when the class loads, so the application resources must be reachable at that
     * point, and every caller gets the same Drawable object.
     */
    private static final Drawable driverIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_driver, R.color.accent);

    /**
     * Null when the source gave no state; getState reports that as "free".
     */
    @SerializedName("state")
    private String state;

    @Expose
    @SerializedName("crew_id")
    private int crewId;

    @SerializedName("crew_group_id")
    private int crewGroupId;

    @SerializedName("route_number")
    private String routeNumber;

    @SerializedName("timeout")
    private String timeout;

    @Expose
    @SerializedName("lat")
    private double lat;

    @Expose
    @SerializedName("lon")
    private double lon;

    /**
     * Defaults to "usual". parseFavouriteKind narrows driver data to "black", "favourite" or
     * "usual", but setFavouriteKind and Gson store any string, and isFavourite matches only
     * "favourite".
     */
    @Expose
    @SerializedName("favourite_kind")
    private String favouriteKind = "usual";

    @Expose
    @SerializedName("rating")
    private double rating;

    @Expose
    @SerializedName("driver_name")
    private String driverName;

    @Expose
    @SerializedName("car_color")
    private String carColor;

    @Expose
    @SerializedName("car_model")
    private String carModel;

    @Expose
    @SerializedName("car_mark")
    private String carMark;

    @Expose
    @SerializedName("car_number")
    private String carNumber;

    @Expose
    @SerializedName("driver_phone")
    private String driverPhone;

    /**
     * The getters split this into minutes and seconds, treating it as a count of seconds: 125
     * gives getSourceMinutes 2 and getSourceSeconds 5.
     */
    @Expose
    @SerializedName("source_time_min")
    private int sourceTimeMin;

    /**
     * Zero means not known; getDistance then recomputes the value from the current order without
     * storing it.
     */
    @Expose
    @SerializedName("distance")
    private double distance;

    @Expose
    @SerializedName("platform_crew_id")
    private String platformCrewId;

    @Expose
    @SerializedName("driver_id")
    private int driverId;

    @SerializedName("car_id")
    private long carId;

    /**
     * Without SerializedName, Gson maps regionId, address, comment and externalId by their Java
     * field names.
     */
    private String regionId;

    @SerializedName("offer_time")
    private String offerTime;

    @SerializedName("passenger_places")
    private int passengerPlaces;

    @SerializedName("direction")
    private int direction;

    /**
     * Boxed so that a missing cost stays null rather than 0, which means callers of getDriverCost
     * must handle null.
     */
    @SerializedName("driver_cost")
    private Double driverCost;

    private String address;

    private String comment;

    private String externalId;

    /** The driver's and the car's pictures, once loaded; the driver's address on the server. */
    private transient String driverPhoto;
    @SerializedName("driver_photo_url")
    private String driverPhotoUrl;
    private transient String carPhoto;

    /**
     * Transient, so Java serialization and, by Gson's default, JSON both skip it. A deserialized
     * or default-built crew therefore has null here, which getKeyPoints replaces with an empty
     * queue.
     */
    private transient Queue<KeyPoint> keyPoints;

    public Crew() {}

    /**
     * lat and lon are assigned before calculateDistance runs, because that method reads them. A
     * null argument leaves an all-default crew, and the crew id is narrowed to int by a cast.
     */
    public Crew(DriverCrew driverCrew) {
        if (driverCrew != null) {
            this.crewId = (int) driverCrew.getCrewId();
            this.lat = driverCrew.getLat();
            this.lon = driverCrew.getLon();
            this.rating = driverCrew.getRating();
            this.favouriteKind = parseFavouriteKind(driverCrew);
            this.distance = calculateDistance();
            this.carColor = driverCrew.getCarColor();
            this.carMark = driverCrew.getCarMark();
            this.carModel = driverCrew.getCarModel();
            this.carNumber = driverCrew.getCarNumber();
            this.driverName = driverCrew.getDriverName();
            this.driverPhone = driverCrew.getDriverPhone();
            this.platformCrewId = driverCrew.getPlatformCrewId();
            this.driverId = driverCrew.getDriverId();
            this.comment = driverCrew.getComment();
            this.address = driverCrew.getAddress();
        }
    }

    /**
     * The position comes from the last element of coords, and it must be read before
     * buildKeyPoints, which reverses that same list in place. After the reversal, the last element
     * would be the first point received. A null or empty list, or a null last entry, leaves lat,
     * lon and distance at 0.
     */
    public Crew(CrewResponse crewResponse) {
        if (crewResponse != null) {
            this.crewId = crewResponse.getCrewId();
            this.state = crewResponse.getState();

            if (crewResponse.getCoords() != null && !crewResponse.getCoords().isEmpty()) {
                var lastCoords = crewResponse.getCoords().get(crewResponse.getCoords().size() - 1);
                if (lastCoords != null) {
                    this.lat = lastCoords.getLat();
                    this.lon = lastCoords.getLon();
                    this.distance = calculateDistance();
                }
            }

            this.driverId = crewResponse.getDriverId();
            this.routeNumber = crewResponse.getRouteNumber();
            resolveCrewGroupId(crewResponse);
            // The crew track duration setting is cast to int and compared against sums of
            // Date.getTime differences, which are in milliseconds.
            buildKeyPoints(crewResponse, (int) AppSettings.getInstance().getCrewTrackDuration());
        }
    }

    /**
     * A special-transport assignment carries car and driver data but no position, so lat, lon and
     * distance stay 0 and isValid is false for this crew.
     */
    public Crew(JaldaToCrew order) {
        if (order != null) {
            this.carMark = order.getCarMark();
            this.carColor = order.getCarColor();
            this.carId = order.getCarId();
            this.carModel = order.getCarModel();
            this.carNumber = order.getCarNumber();
            this.crewGroupId = order.getCrewGroupId();
            this.crewId = (int) order.getCrewId();
            this.driverName = order.getDriverName();
            this.driverId = (int) order.getDriverId();
        }
    }

    /**
     * A group id of 0 from the server counts as absent and is replaced by the session's default
     * group id, while a non-zero id such as 7 stays 7.
     */
    private void resolveCrewGroupId(CrewResponse crewResponse) {
        this.crewGroupId = (crewResponse == null || crewResponse.getCrewGroupId() == 0) ?
                           UserSession.getInstance().getDefaultCrewGroupId() : crewResponse.getCrewGroupId();
    }

    // Keeps the newest points whose accumulated time span fits into the given duration.
    private void buildKeyPoints(CrewResponse crewResponse, int timeout) {
        List<KeyPoint> coords = crewResponse.getCoords();
        List<KeyPoint> result = new ArrayList<>();

        if (coords != null) {
            // Reverses the response's own list in place, so the caller's list is changed too and
            // later readers of getCoords see the reversed order.
            Collections.reverse(coords);

            long duration = 0;
            ListIterator<KeyPoint> iterator = coords.listIterator();

            try {
                while (iterator.hasNext()) {
                    KeyPoint current = iterator.next();
                    // On the last element, nextIndex equals the list size, so this get throws
                    // IndexOutOfBoundsException, and the catch below turns that into the normal
                    // end of the loop.
                    KeyPoint next = coords.get(iterator.nextIndex());
                    // Once the list is reversed, each step adds the gap from the next point to the
                    // current one, in milliseconds.
                    duration += (current.getDate().getTime() - next.getDate().getTime());

                    // The point that pushes the total past the limit is still kept, and then the
                    // loop stops. For gaps of 4000 and 5000 with a timeout of 6000, the first
                    // point is kept at a total of 4000 and the second at 9000, then the loop ends
                    // with two points.
                    if (duration <= timeout) {
                        result.add(current);
                    } else {
                        result.add(current);
                        break;
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // Reached only when the last point is current, so previousIndex refers to it and
                // it is kept. A one-point list therefore yields that single point, and an empty
                // list yields an empty queue.
                result.add(coords.get(iterator.previousIndex()));
            }

            if (!result.isEmpty()) {
                // Reversing again restores the list's original order, so polling the queue returns
                // the earliest kept point first. A null coords list leaves keyPoints null.
                Collections.reverse(result);
                this.keyPoints = new LinkedList<>(result);
            } else {
                this.keyPoints = new LinkedList<>();
            }
        }
    }

    /**
     * Returns the CommonUtils distance between this crew and the arrival point of the current
     * order. It returns 0 when there is no order or no arrival point, or when any of the four
     * coordinates is exactly 0, since 0 is treated as unknown.
     */
    private double calculateDistance() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) return 0;

        Address destination = order.getArrivalPoint();

        if (lat == 0 || lon == 0 || destination == null || destination.getLatitude() == 0 || destination.getLongitude() == 0) {
            return 0;
        } else {
            return CommonUtils.distanceBetween(lat, lon, destination.getLatitude(), destination.getLongitude());
        }
    }

    private String parseFavouriteKind(DriverCrew driverCrew) {
        if (driverCrew == null || driverCrew.getFavouriteKind() == null) {
            return "usual";
        }

        switch (driverCrew.getFavouriteKind()) {
            case "black":
                return "black";
            case "favourite":
                return "favourite";
            default:
                return "usual";
        }
    }

    public static Drawable getDriverIcon() {
        return driverIcon;
    }

    /**
     * A null type or an AnyCrewType uses image 1 and slot 0, while for example image id 3 reads
     * and fills slot 2. The cache lookup runs first, so an AnyCrewType whose own slot is already
     * filled gets that cached icon instead.
     */
    public static Drawable loadTypeIcon(CrewType crewType) {
        if (crewType != null && typeIconCache[crewType.getImageId() - 1] != null) return typeIconCache[crewType.getImageId() - 1];

        Resources res = TaxophoneApplication.instance().getResources();

        if (crewType == null || (crewType instanceof AnyCrewType)) {
            // The icon is rotated
            // 90 degrees before caching.
            Bitmap b = BitmapUtils.rotate(CrewType.getImage(1), 90);
            typeIconCache[0] = new BitmapDrawable(res, b);
            return typeIconCache[0];
        }

        Bitmap b = BitmapUtils.rotate(CrewType.getImage(crewType.getImageId()), 90);
        typeIconCache[crewType.getImageId() - 1] = new BitmapDrawable(res, b);
        return typeIconCache[crewType.getImageId() - 1];
    }

    /**
     * In special-transport mode, the selected type id is the x of the stored order's selection,
     * and the first matching type in the session list wins. The result is null when there is no
     * stored order, no list or no match.
     */
    private static CrewType findCurrentType() {
        JaldaToOrder order = Settings2.getInstance().getJaldaToOrder();

        if (order != null) {
            int selectedId = order.getSelection().x;
            List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);

            if (crewTypes != null) {
                for (CrewType type : crewTypes) {
                    if (type != null && type.getId() == selectedId) return type;
                }
            }
        }
        return null;
    }

    /**
     * With an order in normal mode, the type comes from the order's crew group id; with no order
     * in normal mode, it is the session default. In special-transport mode it is the stored
     * selection either way, and a null type falls back to image 1 in loadTypeIcon.
     */
    public static Drawable getCurrentIcon() {
        Order order = OrderManager.getInstance().getOrder();
        CrewType type;

        if (order != null) {
            if (!Settings2.getInstance().isJaldaToMode()) {
                int id = order.getCrewGroupId();
                type = UserSession.getInstance().getCrewType(id);
            } else {
                type = findCurrentType();
            }
        } else {
            if (!Settings2.getInstance().isJaldaToMode()) {
                type = UserSession.getInstance().getDefaultCrewType();
            } else {
                type = findCurrentType();
            }
        }
        return loadTypeIcon(type);
    }

    public int getPassengerPlaces() {
        return passengerPlaces;
    }

    public String getShortTitle() {
        return CommonUtils.capitalize(Strings.nullToEmpty(carMark) + " " + Strings.nullToEmpty(carModel));
    }

    public double getRating() {
        return rating;
    }

    public String getState() {
        if (state == null) return "free";

        return state;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getRouteNumber() {
        if (routeNumber != null) {
            return routeNumber.trim();
        } else {
            return null;
        }
    }

    public String getOfferTime() {
        return offerTime;
    }

    /**
     * Splits on single spaces and keeps at most the first three parts, so "A B C D" gives A, B and
     * C, while repeated spaces yield empty parts. A null or empty name returns null, not an empty
     * array.
     */
    public String[] getNameParts() {
        if (!TextUtils.isEmpty(driverName)) {
            String[] names = driverName.split(" ");

            if (names.length > 3) {
                String[] nameParts = new String[3];
                System.arraycopy(names, 0, nameParts, 0, nameParts.length);
                return nameParts;
            } else {
                return names;
            }
        }
        return null;
    }

    public int getSourceSeconds() {
        return sourceTimeMin % 60;
    }

    public int getSourceMinutes() {
        return sourceTimeMin / 60;
    }

    /**
     * Null parts become empty strings, so the separating space and comma appear even when the
     * mark, model or number is missing.
     */
    public String getCarLabel() {
        return CommonUtils.capitalize(Strings.nullToEmpty(carMark) + " " + Strings.nullToEmpty(carModel)) + ", " + Strings.nullToEmpty(carNumber);
    }

    public String getAddress() {
        return address;
    }

    /**
     * True only when the group, car and driver ids are all 0.
     */
    public boolean isUnassigned() {
        return crewGroupId == 0 && carId == 0 && driverId == 0;
    }

    public String getPlatformCrewId() {
        return (platformCrewId == null) ? "" : platformCrewId;
    }

    public boolean isFavourite() {
        return "favourite".equals(favouriteKind);
    }

    /**
     * A rating of exactly 0 counts as no rating, even when the feature is enabled.
     */
    public boolean hasRating() {
        return AppSettings.getInstance().isCrewRatingEnabled() && rating != 0;
    }

    public void setKeyPoints(Queue<KeyPoint> keyPoints) {
        this.keyPoints = keyPoints;
    }

    /**
     * Requires both coordinates to be non-zero, whereas hasCoordinates needs only one: lat 0 with
     * lon 37 has coordinates but is not valid.
     */
    @Override
    public boolean isValid() {
        return getLatitude() != 0 && getLongitude() != 0;
    }

    public boolean hasCoordinates() {
        return getLatitude() != 0 || getLongitude() != 0;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setFavouriteKind(String favouriteKind) {
        this.favouriteKind = favouriteKind;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public void setPassengerPlaces(int passengerPlaces) {
        this.passengerPlaces = passengerPlaces;
    }

    public int getCrewId() {
        return crewId;
    }

    /**
     * A stored positive distance wins. Otherwise the value is recomputed from the current order on
     * every call and never saved, so it follows changes to the order.
     */
    public double getDistance() {
        if (distance > 0) return distance;

        return calculateDistance();
    }

    public int getDirection() {
        return direction;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getRegionId() {
        return regionId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getFavouriteKind() {
        return favouriteKind;
    }

    public String getRatingText() {
        return CommonUtils.formatRating(rating);
    }

    /**
     * The empty queue is created anew on each call, so items added to it are not kept by this
     * crew; setKeyPoints stores a queue.
     */
    public Queue<KeyPoint> getKeyPoints() {
        if (keyPoints == null) return new LinkedList<>();

        return keyPoints;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public Double getDriverCost() {
        return driverCost;
    }

    @Override
    public String getTitle() {
        return CommonUtils.capitalize(Strings.nullToEmpty(carColor) + " " + Strings.nullToEmpty(carMark) + " " + Strings.nullToEmpty(carModel));
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * Falls back to the localized no-driver-name text when the name is null or empty.
     */
    public String getDriverNameOrDefault() {
        if (driverName != null && !driverName.isEmpty()) {
            return driverName;
        }
        return TaxophoneApplication.instance().getResources().getString(R.string.chat_no_driver_name_msg);
    }

    /**
     * Turns an empty phone into null, so callers only need a null check.
     */
    public String getDriverPhone() {
        if (driverPhone != null && !driverPhone.isEmpty()) {
            return driverPhone;
        }
        return null;
    }

    public String getFormattedCarColor() {
        if (!TextUtils.isEmpty(carColor)) {
            return CommonUtils.capitalize(carColor);
        }
        return "";
    }

    public int getDriverId() {
        return driverId;
    }

    public String getComment() {
        return comment;
    }

    public long getCarId() {
        return carId;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public void setDriverPhotoUrl(String driverPhotoUrl) {
        this.driverPhotoUrl = driverPhotoUrl;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarNumber() {
        return carNumber;
    }

    @Override
    public String toString() {
        return " Crew id: " + crewId +
                ",  crewGroupId: " + crewGroupId +
                ",  mark: " + carMark +
                ",  model: " + carModel +
                ",  color: " + carColor +
                ",  state: " + state +
                ",  number: " + carNumber;
    }

    /**
     * Equality and hashCode both use crewId alone, so two snapshots of the same crew at different
     * positions are equal and collapse into one entry in sets and map keys.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Crew && crewId == ((Crew) o).getCrewId();
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(crewId).hashCode();
    }
}
