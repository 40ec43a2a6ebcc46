/*
 * Holds the body of a fare estimate. A caller fills it through setters and then calls toJson,
 * which builds a Gson tree whose keys come from the SerializedName annotations. The pickup time is
 * stored as an already formatted string, not as a Date.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import addresses.RideStatus;
import utils.DateUtils;

/**
 * The body of the backend's calculateOrderCost: the route, time and options of the order whose
 * fare is estimated.
 */
public class OrderPreliminaryCostRequest {
    @SerializedName("addresses")
    private List<RideStatus> addresses;
    /**
     * Starts as true, and setOrderTime does not change it, so a caller that sets a pickup time
     * must also call setSourceTimeIsNow(false).
     */
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow = true;
    /** yyyyMMddHHmmss */
    @SerializedName("source_time")
    private String orderTime;
    @SerializedName("comment")
    private String comment;
    /**
     * Boxed, like clientId: Gson drops null fields by default, so an id never set is left out of
     * the JSON rather than sent as 0.
     */
    @SerializedName("crew_group_id")
    private Integer crewGroupId;
    @SerializedName("crew_group_ids")
    private List<Integer> crewGroupsIds;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("need_route")
    private boolean needRoute;
    @SerializedName("client_id")
    private Integer clientId;

    public void setAddresses(List<RideStatus> addresses) {
        this.addresses = addresses;
    }

    public List<RideStatus> getAddresses() {
        return addresses;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    /**
     * Formats the date at once through DateUtils. A null date clears the field, and toJson then
     * leaves source_time out.
     */
    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime != null ? DateUtils.format(orderTime) : null;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    /**
     * Every call builds a new tree from the current field values. Booleans are always written,
     * even when false, while unset references (null) are left out.
     */
    public JsonObject toJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
