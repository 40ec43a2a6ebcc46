/*
 * Dagger module for the tariffs screen, built with that screen's activity: the activity serves as
 * the Context and backs the TariffsViewContract it provides.
 */
package modules;

import android.app.Activity;
import android.content.Context;
import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.tariffs.TariffsView;
import tariffs.TariffsViewContract;

/** The view of the tariffs screen, made in its activity. */
@Module
public class TariffsModule {
    private final Activity activity;

    public TariffsModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    TariffsViewContract view() {
        // Unscoped, so each injection builds a new TariffsView.
        return new TariffsView(activity);
    }
}
