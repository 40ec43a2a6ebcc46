package modules;

import android.app.Activity;

import analytics.AddressSource;
import app.auth.binding.AuthScreen;
import app.auth.binding.AuthView2;
import app.auth.binding.RootTarget;
import dagger.Module;
import dagger.Provides;
import di.ScreenScope;
import logging.AppLogger;
import ru.zenrenix.taxophone.ui.auth.AuthView;

/** The sign-in view and presenter, made in their activity. */
@Module
public class AuthModule {
    private final Activity activity;

    public AuthModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    @ScreenScope
    AuthScreen presenter() {
        return new RootTarget(activity, AddressSource.getInstance(), AppLogger.getInstance());
    }

    @Provides
    @ScreenScope
    AuthView2 view() {
        return new AuthView(activity);
    }
}
