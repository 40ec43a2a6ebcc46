package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

/** The client's feedback on an order, as the backend keeps it. */
public class Feedback {

    /** A photo sent with the feedback: its number, and whether the backend still holds it. */
    public static class Photos {
        @SerializedName("number")
        private int number;
        @SerializedName("available")
        private boolean available;

        public int getNumber() {
            return number;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
