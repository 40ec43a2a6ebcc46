/*
 * Dagger module for the top-up screen: the activity it holds serves as the Context binding, and
 * each request for FundsFillingContract builds a new FundsFillingView on that activity.
 */
package modules;

import android.app.Activity;
import android.content.Context;

import dagger.Module;
import dagger.Provides;
import funds.FundsFillingContract;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingView;

/** The view of the top-up screen, made in its activity. */
@Module
public class FundsFillingModule {
    private final Activity activity;

    public FundsFillingModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    FundsFillingContract view() {
        return new FundsFillingView(activity);
    }
}
