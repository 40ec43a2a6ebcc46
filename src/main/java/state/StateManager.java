/*
 * Holds a process-wide flag, telling whether location requests are suppressed, in one lazily
 * created synchronized instance.
 */
package state;

/** Screen-independent flags of the running app. */
public class StateManager {
    private static StateManager instance;

    private boolean locationRequestSuppressed;

    public static synchronized StateManager getInstance() {
        if (instance == null) instance = new StateManager();
        return instance;
    }

    public boolean isLocationRequestSuppressed() {
        return locationRequestSuppressed;
    }
}
