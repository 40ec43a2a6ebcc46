package settings;

import android.content.Context;
import android.content.SharedPreferences;

import component.AppComponent;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The user's app settings, kept in the "settings" preferences. */
public class Settings2 {
    private final SharedPreferences prefs;

    public static Settings2 getInstance() {
        return AppComponent.getInstance().provide(Settings2.class, Settings2::new);
    }

    private Settings2() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** True when the user turned off the saved-address shortcuts on the home screen. */
    public boolean isShortcutsHidden() {
        return prefs.getBoolean("shortcuts_hidden", false);
    }
}
