package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import com.google.gson.annotations.SerializedName;

/** An order of a bundle as the bundle list names it: its id and state. */
public class BundleItem {
    @SerializedName("order_id")
    private long orderId;
    private String state;
}
