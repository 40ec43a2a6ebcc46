package tips;

import com.google.gson.annotations.SerializedName;

/** Tips paid on an order, through the order requirement that stands for them. */
public class TipsItem {
    @SerializedName("requirement_id")
    private long requirementId;
    @SerializedName("amount")
    private Double amount;

    public long getRequirementId() {
        return requirementId;
    }

    /** Null when the server gave no amount. */
    public Double getAmount() {
        return amount;
    }
}
