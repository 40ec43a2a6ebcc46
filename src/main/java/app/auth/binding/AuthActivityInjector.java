/*
 * Static setters that store the given presenter and view directly in the matching fields of an
 * AuthActivity.
 */
package app.auth.binding;

import ru.zenrenix.taxophone.ui.auth.AuthActivity;

public final class AuthActivityInjector {
    public static void setPresenter(AuthActivity target, AuthScreen param) {
        target.presenter = param;
    }

    public static void setView(AuthActivity target, AuthView2 param) {
        target.view = param;
    }
}
