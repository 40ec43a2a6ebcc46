/*
 * Dagger module for the agreement screen: the activity it was built with is the Context binding,
 * and each request for AgreementViewContract gets a new AgreementView on that activity.
 */
package modules;

import agreement.AgreementViewContract;
import android.app.Activity;
import android.content.Context;
import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.agreement.AgreementView;

/** The view of the client agreement screen, made in its activity. */
@Module
public class AgreementModule {
    private final Activity activity;

    public AgreementModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    AgreementViewContract view() {
        return new AgreementView(activity);
    }
}
