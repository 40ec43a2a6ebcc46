package order_models;

/** The order option the company preselects (customization "selected_flag"). */
public class SelectedOption {
    private final long id;

    public SelectedOption(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
