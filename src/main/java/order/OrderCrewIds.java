/*
 * Gson-mapped pair of order and crew ids; the pair counts as valid only when neither id is zero.
 */
package order;

import com.google.gson.annotations.SerializedName;

public class OrderCrewIds {

    @SerializedName("order_id")
    public long   orderId;

    @SerializedName("crew_id")
    public long   crewId;


    public OrderCrewIds(long orderId, long crewId) {
        this.orderId = orderId;
        this.crewId = crewId;
    }

    public boolean isValid() {
        return (orderId != 0) && (crewId != 0);
    }

}
