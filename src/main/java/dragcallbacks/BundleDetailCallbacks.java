package dragcallbacks;

/**
 * What the bundle detail's draggable panel tells the view that holds it: a drag began, the panel
 * came to rest collapsed or expanded; and the view's own step into its state mode.
 */
public interface BundleDetailCallbacks {

    void onDragStarted();

    void onCollapsed();

    void onExpanded();

    void showStateMode();
}
