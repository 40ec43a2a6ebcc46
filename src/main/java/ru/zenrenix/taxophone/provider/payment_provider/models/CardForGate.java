package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A bank card as entered, sent to the card gate to bind it.
 */
public class CardForGate {
    @SerializedName("number")
    private final String number;
    @SerializedName("expiry")
    private final String expiry;
    @SerializedName("cvc")
    private final String cvc;
    @SerializedName("holder")
    private final String holder;

    /** Empty fields leave the card to be entered on the gate's own page. */
    public CardForGate(String number, String expiry, String cvc, String holder) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
        this.holder = holder;
    }
}
