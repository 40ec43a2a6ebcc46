package service;

/**
 * Whether the app's state was brought back after the system had ended its process: then the map
 * returns to the position it showed before.
 */
public class ServiceStatus {
    private static ServiceStatus instance;

    private boolean restored;

    public static synchronized ServiceStatus getInstance() {
        if (instance == null) instance = new ServiceStatus();
        return instance;
    }

    public boolean isRestored() {
        return restored;
    }
}
