package ru.zenrenix.taxophone.provider.media_content_provider.models;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a ride's feedback, kept as one JSON string between screens: those picked, those
 * already uploaded, and those marked as newly added.
 */
public class PhotoListKeeper {
    @SerializedName("selected")
    private List<String> selected;
    @SerializedName("send")
    private List<String> send;
    @SerializedName("added")
    private List<String> added;

    public PhotoListKeeper(List<String> selected, List<String> send, List<String> added) {
        this.selected = copy(selected);
        this.send = copy(send);
        this.added = copy(added);
    }

    private static List<String> copy(List<String> list) {
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /** An empty keeper for a null, empty or unreadable string. */
    public static PhotoListKeeper fromJsonString(String json) {
        PhotoListKeeper keeper = null;
        if (json != null && !json.isEmpty()) {
            try {
                keeper = new Gson().fromJson(json, PhotoListKeeper.class);
            } catch (JsonParseException e) {
                keeper = null;
            }
        }
        return keeper != null ? keeper : new PhotoListKeeper(null, null, null);
    }

    public static String toJsonString(PhotoListKeeper keeper) {
        return new Gson().toJson(keeper);
    }

    /** No list holds a photo. */
    public boolean isEmpty() {
        return (selected == null || selected.isEmpty()) && (send == null || send.isEmpty())
                && (added == null || added.isEmpty());
    }

    public List<String> getSelected() {
        return selected;
    }

    public List<String> getSend() {
        return send;
    }

    public List<String> getAdded() {
        return added;
    }
}
