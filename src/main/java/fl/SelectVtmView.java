package fl;

/** The company screen as its error dialog and retry see it (SelectVtmActivity). */
public interface SelectVtmView {
    void openLinkAndFinish();

    void onEmptyState();

    void onRetry();

    void onClose();
}
