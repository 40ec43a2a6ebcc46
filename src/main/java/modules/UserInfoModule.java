/*
 * Dagger module for the profile screen, built with that screen's activity: the activity serves as
 * the Context and backs the UserInfoViewContract it provides.
 */
package modules;

import android.app.Activity;
import android.content.Context;
import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.user_info.UserInfoView;
import userinfo.UserInfoViewContract;

/** The view of the profile screen, made in its activity. */
@Module
public class UserInfoModule {
    private final Activity activity;

    public UserInfoModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    UserInfoViewContract view() {
        // Unscoped, so each injection builds a new UserInfoView.
        return new UserInfoView(activity);
    }
}
