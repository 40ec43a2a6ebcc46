package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * An order requirement of the backend (child seat, pet, air conditioning …).
 */
public class Requirement {
    /** The rating band of a ride's feedback: none given, 1-2, 3, 4-5. */
    public enum Rating {
        NONE, BAD, MIDDLE, GOOD;

        public static Rating fromInteger(int rating) {
            return rating <= 0 ? NONE : rating <= 2 ? BAD : rating == 3 ? MIDDLE : GOOD;
        }
    }

    @SerializedName("id")
    private long requirementId;
    @SerializedName("name")
    private String name;
    /** The client may name it in the ride's feedback. */
    @SerializedName("can_use_for_feedback")
    private boolean canUseForFeedback;
    private transient boolean selectedFeedback;

    public long getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(long requirementId) {
        this.requirementId = requirementId;
    }

    public String getName() {
        return name;
    }

    public boolean isCanUseForFeedback() {
        return canUseForFeedback;
    }

    public boolean isSelectedFeedback() {
        return selectedFeedback;
    }

    public void setSelectedFeedback(boolean selectedFeedback) {
        this.selectedFeedback = selectedFeedback;
    }

    /** A feedback requirement may be named once the ride has a rating. */
    public boolean isUseAttrForRating(Rating rating) {
        return canUseForFeedback && rating != Rating.NONE;
    }

    /** The icon of a requirement in the feedback choices. */
    public static int getImageForFeedback(Requirement requirement) {
        return ru.zenrenix.taxophone.R.drawable.ic_feedback_requirement;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Requirement && ((Requirement) o).requirementId == requirementId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(requirementId);
    }
}
