package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypesProvider;
import geo.GeoPoint2;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The "data" of the backend's calculateOrderCost answer: a fare per crew type, and the route it
 * was computed on.
 */
public class OrderPreliminaryInfo {
    /** The fare against the usual tariff: raised (high demand), lowered, or as usual. */
    public enum TariffKind {
        @SerializedName("normal") NORMAL,
        @SerializedName("increased") INCREASED,
        @SerializedName("reduced") REDUCED
    }

    public static class Cost {
        @SerializedName("crew_group_id")
        private int crewGroupId;
        @SerializedName("cost")
        private double cost;
        @SerializedName("tariff_kind")
        private TariffKind tariffKind = TariffKind.NORMAL;

        public Cost() {
        }

        public Cost(int crewGroupId, double cost, TariffKind tariffKind) {
            this.crewGroupId = crewGroupId;
            this.cost = cost;
            this.tariffKind = tariffKind;
        }

        public int getCrewGroupId() {
            return crewGroupId;
        }

        public double getCost() {
            return cost;
        }

        public TariffKind getTariffKind() {
            return tariffKind != null ? tariffKind : TariffKind.NORMAL;
        }
    }

    @SerializedName("costs")
    private List<Cost> costs = new ArrayList<>();
    /** A prize tariff (a bonus ride) applies. */
    @SerializedName("prize")
    private boolean prize;
    @SerializedName("fixed_price")
    private boolean fixedPrice;
    /** Metres. */
    @SerializedName("route_length")
    private int routeLength;
    /** Minutes. */
    @SerializedName("route_duration")
    private int routeDuration;
    @SerializedName("route")
    private GeoPoint2[] routePoints;

    public List<Cost> getCosts() {
        return costs != null ? costs : new ArrayList<>();
    }

    /** The fare for the crew type; a zero NORMAL cost when the server gave none for it. */
    public Cost getCostFor(CrewType crewType) {
        if (crewType != null && crewType.getId() != null) {
            for (Cost cost : getCosts()) {
                if (cost.getCrewGroupId() == crewType.getId()) {
                    return cost;
                }
            }
        }
        return new Cost(crewType != null && crewType.getId() != null ? crewType.getId() : 0, 0.0d, TariffKind.NORMAL);
    }

    public Cost getCostInfo(CrewType crewType) {
        return getCostFor(crewType);
    }

    /** The fare for the crew type the client picked. */
    public Cost getCostInfo() {
        return getCostFor(CrewTypesProvider.getInstance().getSelectedCrewType());
    }

    public boolean hasPrize() {
        return prize;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public int getRouteLength() {
        return routeLength;
    }

    public int getRouteDuration() {
        return routeDuration;
    }

    public GeoPoint2[] getRoutePoints() {
        return routePoints;
    }

    public void setRoute(GeoPoint2[] routePoints) {
        this.routePoints = routePoints;
        this.routeLength = routePoints == null ? 0 : routeLength;
    }
}
