package guides;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import settings.AppSettings;

/**
 * When the guides and the news open by themselves: the guides when the customization turns them
 * on and the client has not seen them ("seen" in the "guides" preferences), the news at most once
 * a day (the day they last opened, "news_day").
 */
public class GuidesProvider {
    private static final GuidesProvider instance = new GuidesProvider();

    public static GuidesProvider getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("guides", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("guides_enabled") && customization.get("guides_enabled").getAsBoolean();
    }

    public boolean hasUnseenGuides() {
        return !prefs().getBoolean("seen", false);
    }

    /** The client went through the guides: they no longer open by themselves. */
    public void setGuidesSeen() {
        prefs().edit().putBoolean("seen", true).apply();
    }

    /** The news opened by themselves on that day. */
    public void setNewsShown(Date date) {
        prefs().edit().putString("news_day", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date)).apply();
    }

    /** The news have not opened by themselves on that day. */
    public boolean isNewsShowDate(Date date) {
        return !new SimpleDateFormat("yyyyMMdd", Locale.US).format(date).equals(prefs().getString("news_day", null));
    }
}
