package referral;

import com.google.gson.annotations.SerializedName;

/**
 * The client's own referral code and its program (getReferralProgram): the bonus the client gets
 * for each friend, the bonus the friend gets, how many friends used the code and what it earned.
 */
public class ReferralProgram {
    @SerializedName("code")
    private String code;
    @SerializedName("bonus")
    private double bonus;
    @SerializedName("friend_bonus")
    private double friendBonus;
    @SerializedName("invited")
    private int invited;
    @SerializedName("earned")
    private double earned;
    /** The program's rules, null when the company has none to show. */
    @SerializedName("rules_url")
    private String rulesUrl;

    public String getCode() {
        return code;
    }

    public double getBonus() {
        return bonus;
    }

    public double getFriendBonus() {
        return friendBonus;
    }

    public int getInvited() {
        return invited;
    }

    public double getEarned() {
        return earned;
    }

    public String getRulesUrl() {
        return rulesUrl;
    }
}
