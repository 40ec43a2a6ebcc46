/*
 * Dagger module for the guides screen: the held activity is the Context binding, and each request
 * for GuidesMvpView builds a new GuidesView on it.
 */
package modules;

import android.app.Activity;
import android.content.Context;
import dagger.Module;
import dagger.Provides;
import guides.GuidesMvpView;
import ru.zenrenix.taxophone.ui.guides.GuidesView;

/** The view of the guides screen, made in its activity. */
@Module
public class GuidesModule {
    private final Activity activity;

    public GuidesModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    GuidesMvpView view() {
        return new GuidesView(activity);
    }
}
