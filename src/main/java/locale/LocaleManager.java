package locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;

/** The app's language: the one chosen in the app, else the device's. Screens wrap their context in it. */
public final class LocaleManager {
    private static final LocaleManager INSTANCE = new LocaleManager();
    private static final String PREFERENCES = "locale";
    private static final String KEY_LANGUAGE = "language";

    private LocaleManager() {
    }

    public static LocaleManager getInstance() {
        return INSTANCE;
    }

    public String getLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getString(KEY_LANGUAGE, Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** Keeps the language the user chose: screens made from now on show it. */
    public void setLanguage(Context context, String language) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_LANGUAGE, language).apply();
    }

    public Locale getLocale() {
        return new Locale(getLanguage(TaxophoneApplication.instance()));
    }

    /** The context with the app's language in its configuration. */
    public Context wrapContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(getLanguage(base)));
        return base.createConfigurationContext(configuration);
    }
}
