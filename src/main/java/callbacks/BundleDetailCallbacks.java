package callbacks;

/**
 * What a panel dragged between its short and its full height tells the view that holds it: a drag
 * began (the background under the panel is to be shown), and where the panel came to rest.
 */
public interface BundleDetailCallbacks {

    void updateStatisticsBackground();

    void onStatisticsExpanded();

    void onStatisticsCollapsed();
}
