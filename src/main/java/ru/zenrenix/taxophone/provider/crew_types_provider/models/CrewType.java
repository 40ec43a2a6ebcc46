package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Objects;

import map_models.MapMarker;
import ru.zenrenix.taxophone.R;

import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.core.models.Translatable;

/**
 * A crew group (car class) of the backend's getCrewGroups answer.
 */
public class CrewType implements Translatable {
    /** How a group is shown and priced; NORMAL and SUPER_GROUP get a fare estimate. */
    public enum CrewGroupProperties {
        @SerializedName("normal") NORMAL,
        @SerializedName("super_group") SUPER_GROUP,
        @SerializedName("buses") BUSES,
        @SerializedName("delivery") DELIVERY,
        @SerializedName("partner") PARTNER,
        @SerializedName("frame_partner") FRAME_PARTNER
    }

    private static final int IMAGE_SIZE = 96;

    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;
    @SerializedName("image_id")
    private int imageId;
    @SerializedName("group_properties")
    private CrewGroupProperties groupProperties = CrewGroupProperties.NORMAL;
    /** A group holding other crew types. */
    @SerializedName("is_group")
    private boolean group;
    @SerializedName("parent_id")
    private Integer parentId;
    @SerializedName("placeholder")
    private boolean placeholder;
    @SerializedName("hidden")
    private boolean hidden;
    /** False while the company has no car of this type to give. */
    @SerializedName("available")
    private boolean available = true;
    @SerializedName("has_details")
    private boolean details;
    @SerializedName("has_options")
    private boolean options;
    @SerializedName("no_cost")
    private boolean noCost;
    @SerializedName("cost_visible")
    private boolean costVisible = true;
    @SerializedName("fixed_cost")
    private boolean fixedCost;
    @SerializedName("corporate")
    private boolean corporate;
    @SerializedName("minimal_cost")
    private double minimalCost;
    /** Clients with cost limits may order it only within min_cost to max_cost (0: no bound). */
    @SerializedName("cost_limited")
    private boolean costLimited;
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("max_cost")
    private double maxCost;
    /** An offer the client accepts before ordering this type: its text and the page with its terms. */
    @SerializedName("offer_text")
    private String offerText;
    @SerializedName("offer_url")
    private String offerUrl;
    /** Ordered with its pickup address only (no destination, no stops). */
    @SerializedName("single_stop")
    private boolean singleStop;
    @SerializedName("destination_optional")
    private boolean destinationOptional;
    @SerializedName("crew_choice")
    private boolean crewChoiceType;
    @SerializedName("crew_choice_optional")
    private boolean crewChoiceOptional;
    @SerializedName("prepay")
    private boolean prepay;
    @SerializedName("auction")
    private boolean auction;
    @SerializedName("hide_route")
    private boolean hideRoute;
    @SerializedName("hide_crews")
    private boolean hideCrews;
    /** The type's crews are drawn on the map with the type's own picture (image_id). */
    @SerializedName("custom_icon")
    private boolean customIcon;
    /** Ordered in advance only. */
    @SerializedName("pre_order")
    private boolean preOrder;
    /** A special-transport type, and a regular type that may be swapped with one keeping its tariff. */
    @SerializedName("special")
    private boolean special;
    @SerializedName("special_compatible")
    private boolean specialCompatible;
    /** Rides between cities; no crews are shown on the map for it. */
    @SerializedName("intercity")
    private boolean intercity;
    /** Minibuses on fixed routes. */
    @SerializedName("fixed_route")
    private boolean fixedRoute;
    @SerializedName("map_hidden")
    private boolean mapHidden;
    /** Carries goods rather than passengers. */
    @SerializedName("cargo")
    private boolean cargo;
    /** May be ordered as a special transport bundle. */
    @SerializedName("bundle_allowed")
    private boolean bundleAllowed;
    /** Data the order layer hands to a custom type before its cost is read. */
    protected transient JsonObject customData;

    /**
     * A plain placeholder picture for an image id: a rounded block whose shade follows the id.
     */
    public static Bitmap getImage(int imageId) {
        Bitmap bitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE / 2, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.HSVToColor(new float[]{(imageId * 37) % 360, 0.5f, 0.8f}));
        new Canvas(bitmap).drawRoundRect(new RectF(0, 0, IMAGE_SIZE, IMAGE_SIZE / 2f), 12, 12, paint);
        return bitmap;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }

    public CrewGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public boolean isBus() {
        return groupProperties == CrewGroupProperties.BUSES;
    }

    public boolean isSuperGroup() {
        return groupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    public boolean isDelivery() {
        return groupProperties == CrewGroupProperties.DELIVERY;
    }

    /** A partner's type: the menu opens it on the mode page, where it may be taken as the tariff. */
    public boolean isMultiMode() {
        return groupProperties == CrewGroupProperties.PARTNER;
    }

    public boolean isCargo() {
        return cargo;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isInGroup() {
        return parentId != null;
    }

    public Integer getParentId() {
        return parentId;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean hasDetails() {
        return details;
    }

    public boolean hasOptions() {
        return options;
    }

    public boolean hasNoCost() {
        return noCost;
    }

    public boolean isCostVisible() {
        return costVisible;
    }

    public boolean isFixedCost() {
        return fixedCost;
    }

    public boolean isCorporate() {
        return corporate;
    }

    public double getMinimalCost() {
        return minimalCost;
    }

    public boolean isCostLimited() {
        return costLimited;
    }

    public double getMinCost() {
        return minCost;
    }

    public double getMaxCost() {
        return maxCost;
    }

    public boolean hasOffer() {
        return offerText != null && !offerText.isEmpty();
    }

    public String getOfferText() {
        return offerText;
    }

    public String getOfferUrl() {
        return offerUrl;
    }

    public boolean isSingleStop() {
        return singleStop;
    }

    public boolean isDestinationOptional() {
        return destinationOptional;
    }

    /** The order of this type needs its destination. */
    public boolean isRouteRequired() {
        return !singleStop && !destinationOptional;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public boolean isSpecial() {
        return special;
    }

    public boolean isSpecialCompatible() {
        return specialCompatible;
    }

    /** Neither a group nor in one. */
    public boolean isStandalone() {
        return !group && parentId == null;
    }

    /** The group a type is shown under: its parent's id, or its own. */
    public String getGroupKey() {
        return String.valueOf(parentId != null ? parentId : id);
    }

    public String getParentName() {
        CrewType parent = parentId == null ? null : CrewTypesProvider.getInstance().getCrewType(parentId);
        return parent == null ? null : parent.getName();
    }

    public boolean isCrewChoiceType() {
        return crewChoiceType;
    }

    public boolean isCrewChoiceOptional() {
        return crewChoiceOptional;
    }

    public boolean supportsPrepay() {
        return prepay;
    }

    public boolean isAuction() {
        return auction;
    }

    /** The map draws no route for an order of this type. */
    public boolean hidesRoute() {
        return hideRoute;
    }

    /** The map shows no free crews of this type. */
    public boolean hidesCrews() {
        return hideCrews;
    }

    public boolean hasCustomIcon() {
        return customIcon;
    }

    /** The standard crew marker icon of a MapMarker icon type (free, busy, selected). */
    public static int getIconResource(int iconType) {
        switch (iconType) {
            case MapMarker.ICON_BUSY:
                return R.drawable.ic_crew_marker_busy;
            case MapMarker.ICON_SELECTED:
                return R.drawable.ic_crew_marker_selected;
            default:
                return R.drawable.ic_crew_marker;
        }
    }

    public boolean isIntercity() {
        return intercity;
    }

    public boolean isFixedRoute() {
        return fixedRoute;
    }

    public boolean isMapHidden() {
        return mapHidden;
    }

    public boolean isBundleAllowed() {
        return bundleAllowed;
    }

    public void setCustomData(JsonObject customData) {
        this.customData = customData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CrewType && Objects.equals(id, ((CrewType) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
