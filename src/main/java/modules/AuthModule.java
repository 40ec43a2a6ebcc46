/*
 * Dagger module for the sign-in screen, scoped with ScreenScope so each component of that scope
 * keeps one presenter and one view. The presenter is a RootTarget on the activity, filled through
 * RootFieldInjector with app-wide instances before Dagger hands it out as AuthScreen.
 */
package modules;

import android.app.Activity;

import analytics.AddressSource;
import app.auth.binding.AuthScreen;
import app.auth.binding.AuthView2;
import app.auth.binding.RootFieldInjector;
import app.auth.binding.RootTarget;
import app.order.OrderDataCache;
import app.payment.PaymentManager;
import component.AppComponent;
import config.AppConfig;
import dagger.Module;
import dagger.Provides;
import di.ScreenScope;
import locale.LocaleManager;
import logging.AppLogger;
import ordering.OrderManager;
import push.AppPushSettings;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import session.SessionManager;

/** The sign-in view and presenter, made in their activity; the presenter's fields set through RootFieldInjector. */
@Module
public class AuthModule {
    private final Activity activity;

    public AuthModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    @ScreenScope
    AuthScreen presenter() {
        // All eleven injector calls run before the target is returned, so code injected with
        // AuthScreen never sees it half filled. OrderManager's instance goes in twice: once itself
        // and once through its chat repository.
        RootTarget target = new RootTarget(activity);
        RootFieldInjector.setSession(target, AddressSource.getInstance());
        RootFieldInjector.setOrderRepository(target, AppComponent.getInstance());
        RootFieldInjector.setClientRepository(target, AppConfig.getInstance());
        RootFieldInjector.setDriverRepository(target, OrderManager.getInstance());
        RootFieldInjector.setUserRepository(target, LocaleManager.getInstance());
        RootFieldInjector.setLocationProvider(target, AppLogger.getInstance());
        RootFieldInjector.setTariffRepository(target, PaymentManager.getInstance());
        RootFieldInjector.setMessageRepository(target, OrderManager.getInstance().getChatRepository());
        RootFieldInjector.setCarRepository(target, AppPushSettings.getInstance());
        RootFieldInjector.setSettingsRepository(target, OrderDataCache.getInstance());
        RootFieldInjector.setPreferenceStorage(target, SessionManager.getInstance());
        return target;
    }

    @Provides
    @ScreenScope
    AuthView2 view() {
        // Built on the same activity as the presenter, and kept once per ScreenScope component
        // like it.
        return new AuthView(activity);
    }
}
