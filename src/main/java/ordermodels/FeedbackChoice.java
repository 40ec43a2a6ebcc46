package ordermodels;

/**
 * A point the client may tick when rating a ride ("clean car", "rude driver" …), named by its
 * string resource; two choices with the same title are the same choice.
 */
public class FeedbackChoice {
    private final int titleRes;
    private boolean selected;

    public FeedbackChoice(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeedbackChoice && ((FeedbackChoice) o).titleRes == titleRes;
    }

    @Override
    public int hashCode() {
        return titleRes;
    }
}
