package promo_models;

import com.google.gson.annotations.SerializedName;

/** The backend's answer to a checked code (checkPromotionCode): "promo" or "referral", with its bonus. */
public class AppliedCode {
    @SerializedName("type")
    private String type;
    @SerializedName("bonus")
    private double bonus;

    public String getType() {
        return type;
    }

    public double getBonus() {
        return bonus;
    }
}
