package component;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's object graph: holds the app-wide singletons (session, settings, providers), made on
 * first use from the saved settings. The application creates one at its start.
 */
public class AppComponent {
    private final Map<Class<?>, Object> singletons = new HashMap<>();

    public static AppComponent getInstance() {
        return TaxophoneApplication.instance().appComponent();
    }

    /** The graph's one instance of the type, made by the factory on first use. */
    public synchronized <T> T provide(Class<T> type, Supplier<T> factory) {
        Object instance = singletons.get(type);
        if (instance == null) {
            instance = factory.get();
            singletons.put(type, instance);
        }
        return type.cast(instance);
    }

    /** Drops every singleton (after a log-out): each is made again from the saved settings. */
    public synchronized void reset() {
        singletons.clear();
    }

    /** Rebuilds the graph from the saved settings (after the city or company changed). */
    public void reload() {
        reset();
    }
}
