package push;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Pushes as the app treats them: whether they are shown (the "push_enabled" preference, on unless
 * turned off), what a push's data asks for, and the data of the push that opened the app, which
 * the launcher hands on with {@link #setData}.
 */
public class AppPushSettings {
    private static final AppPushSettings instance = new AppPushSettings();

    private Map<String, String> data;

    public static AppPushSettings getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return TaxophoneApplication.instance().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("push_enabled", true);
    }

    public synchronized void setData(Map<String, String> data) {
        this.data = data;
    }

    public synchronized Map<String, String> getData() {
        return data;
    }

    public synchronized boolean hasData() {
        return data != null && !data.isEmpty();
    }

    /** The app was opened from a news push. */
    public synchronized boolean hasNews() {
        return data != null && "client_news".equals(data.get("type"));
    }

    public boolean hasPicture(Map<String, String> data) {
        return data != null && !TextUtils.isEmpty(data.get("picture_url"));
    }

    /** The car waits at the pickup: the push offers "I'm coming out". */
    public boolean needsClientComingAction(Map<String, String> data) {
        return data != null && "orderState".equals(data.get("type")) && "crew_at_place".equals(data.get("state"));
    }
}
