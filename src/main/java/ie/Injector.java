package ie;

import component.AppComponent;

/** Where the screens find the app's component, to build their own on it. */
public final class Injector {
    private Injector() {
    }

    public static AppComponent getApplicationComponent() {
        return AppComponent.getInstance();
    }
}
