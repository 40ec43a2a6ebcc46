/*
 * Dagger module for the privacy policy screen: the held activity is the Context binding, and each
 * request for PolicyView builds a new PrivacyPolicyView on that activity.
 */
package modules;

import android.app.Activity;
import android.content.Context;

import dagger.Module;
import dagger.Provides;
import policy.PolicyView;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;

/** The privacy policy screen's view, made in its activity. */
@Module
public class PrivacyPolicyModule {
    private final Activity activity;

    public PrivacyPolicyModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    PolicyView view() {
        return new PrivacyPolicyView(activity);
    }
}
