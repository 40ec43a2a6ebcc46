package model;

/**
 * A way to pay chosen for the family account: "bonus", "cash_less", "add_card", "add_sber" or a
 * card's id. Two items are the same when their ids are.
 */
public class SelectedItem {
    private final String id;

    public SelectedItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectedItem && id.equals(((SelectedItem) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
