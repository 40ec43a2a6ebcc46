/*
 * Supplies the account deletion screen's graph from its activity. The activity also serves as the
 * Context, and the view is a form built on it.
 */
package ke;

import android.app.Activity;
import android.content.Context;

import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteFormView;
import yi.AccountDeleteView;

/** The view of the account deletion screen, made in its activity. */
@Module
public class AccountDeleteModule {
    private final Activity activity;

    public AccountDeleteModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    AccountDeleteView view() {
        // This provider is unscoped, so each injection point gets a new form view.
        return new AccountDeleteFormView(activity);
    }
}
