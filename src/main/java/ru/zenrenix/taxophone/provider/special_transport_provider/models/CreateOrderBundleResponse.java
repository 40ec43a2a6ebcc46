package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/** The backend's answer to createOrderBundle: the new bundle's id. */
public class CreateOrderBundleResponse {
    @SerializedName("order_bundle_id")
    private long orderBundleId;

    public long getOrderBundleId() {
        return orderBundleId;
    }
}
