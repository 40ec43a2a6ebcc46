package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A bank card as entered, sent to the card gate to bind it; as the gate's answer, the page where
 * the bank authorises it, in the bank's own app (SBOL) or in the browser.
 */
public class CardForGate extends CardBinding {
    @SerializedName("number")
    private final String number;
    @SerializedName("expiry")
    private final String expiry;
    @SerializedName("cvc")
    private final String cvc;
    @SerializedName("holder")
    private final String holder;
    @SerializedName("authorization_path")
    private String authorizationPath;
    @SerializedName("open_sbol")
    private boolean openSbol;

    /** Empty fields leave the card to be entered on the gate's own page. */
    public CardForGate(String number, String expiry, String cvc, String holder) {
        this.number = number;
        this.expiry = expiry;
        this.cvc = cvc;
        this.holder = holder;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    /** The page opens in Sberbank Online. */
    public boolean needToOpenSBOL() {
        return openSbol;
    }
}
