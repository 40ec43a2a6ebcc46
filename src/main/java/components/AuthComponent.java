package components;

import app.auth.binding.AuthScreen;
import app.auth.binding.AuthView2;
import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import modules.AuthModule;

/**
 * The sign-in screen's presenter and view. AuthActivity's fields are set by the project's own
 * AuthActivityInjector (setPresenter, setView) from these, not by a generated injector.
 */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = AuthModule.class)
public interface AuthComponent {

    /** The builder with the app's component already given. */
    static DaggerAuthComponent.Builder builder() {
        return DaggerAuthComponent.builder().appComponent(AppComponent.getInstance());
    }

    AuthScreen presenter();

    AuthView2 view();
}
