package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The client's feedback on an order, as the backend keeps it. */
public class Feedback {

    /** A requirement the client named in the feedback. */
    public static class Attributes {
        @SerializedName("id")
        private long id;

        public long getId() {
            return id;
        }
    }

    @SerializedName("rating")
    private int rating;
    @SerializedName("comment")
    private String comment;
    @SerializedName("attributes")
    private List<Attributes> attributes;
    @SerializedName("photos")
    private List<Photos> photos;

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public List<Attributes> getAttributes() {
        return attributes;
    }

    public List<Photos> getPhotos() {
        return photos;
    }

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
