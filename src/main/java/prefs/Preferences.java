/*
 * Reads the app's private "settings" preferences through one shared instance, fetching them from
 * the application on every call instead of holding a handle.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** The app's "settings" preferences. */
public class Preferences {
    private static final Preferences instance = new Preferences();

    public static Preferences getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public boolean isOrderCacheEnabled() {
        // Defaults to true, so the cache stays on until the preference is written false.
        return prefs().getBoolean("order_cache_enabled", true);
    }

    /** Address search goes to the company's server whatever the geocoding provider. */
    public boolean isServerSearchForced() {
        return prefs().getBoolean("server_search_forced", false);
    }

    public String getString(String key) {
        // Null when the key was never stored.
        return prefs().getString(key, null);
    }
}
