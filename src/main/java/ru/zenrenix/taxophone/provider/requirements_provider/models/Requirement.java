package ru.zenrenix.taxophone.provider.requirements_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * An order requirement of the backend (child seat, pet, air conditioning …).
 */
public class Requirement {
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

    @Override
    public boolean equals(Object o) {
        return o instanceof Requirement && ((Requirement) o).requirementId == requirementId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(requirementId);
    }
}
