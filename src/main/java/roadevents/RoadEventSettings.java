package roadevents;

/** The road event the client is reporting: the kind chosen for it, 0 before one is. */
public class RoadEventSettings {
    private int selectedTypeId;

    public int getSelectedTypeId() {
        return selectedTypeId;
    }

    public void setSelectedTypeId(int selectedTypeId) {
        this.selectedTypeId = selectedTypeId;
    }
}
