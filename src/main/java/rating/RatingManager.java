package rating;

import android.content.Context;
import android.content.SharedPreferences;

import ordersettings.OrderSettings;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Whether the end of a ride asks the client to share the app or to rate it in the store. The taxi
 * company switches each offer on; the client's answers ("never", rated, sharing seen) are kept in
 * the "rating" preferences.
 */
public class RatingManager {
    private static final RatingManager INSTANCE = new RatingManager();

    public static RatingManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences("rating", Context.MODE_PRIVATE);
    }

    public boolean isRateEnabled() {
        return OrderSettings.isAppRatingEnabled();
    }

    /** Until the client rated the app or asked never to be asked. */
    public boolean shouldShowRate() {
        return !prefs().getBoolean("rate_disabled", false);
    }

    public void disableRateRequests() {
        prefs().edit().putBoolean("rate_disabled", true).apply();
    }

    public boolean isSharingEnabled() {
        return OrderSettings.isSharingEnabled();
    }

    /** The sharing screen is offered once. */
    public boolean shouldShowSharing() {
        return !prefs().getBoolean("sharing_shown", false);
    }

    public void onSharingShown() {
        prefs().edit().putBoolean("sharing_shown", true).apply();
    }
}
