/*
 * Builds the sharing screen's view and presenter on the given activity. SharingComponent asks for
 * each of them and puts them into the activity.
 */
package ke;

import android.app.Activity;

import analytics.AddressSource;
import analytics.Analytics;
import app.payment.PaymentManager;
import dagger.Module;
import dagger.Provides;
import logging.AppLogger;
import sharing.SharingPresenter;
import sharing.SharingPresenterFields;
import sharing.SharingPresenterImpl;
import sharing.SharingView;

/** The view and presenter of the sharing screen, made in its activity; the presenter's fields set as SharingPresenterFields sets them. */
@Module
public class SharingModule {
    private final Activity activity;

    public SharingModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    public SharingView view() {
        // Fully qualified because the imported SharingView is the interface; this is the ui class
        // that has the same simple name.
        return new ru.zenrenix.taxophone.ui.sharing.SharingView(activity);
    }

    @Provides
    public SharingPresenter presenter() {
        // The fields are set through SharingPresenterFields after construction, so the presenter
        // is complete before Dagger hands it out. Each call builds a fresh one.
        SharingPresenterImpl presenter = new SharingPresenterImpl(activity);
        SharingPresenterFields.setRouter(presenter, AddressSource.getInstance());
        SharingPresenterFields.setTimer(presenter, AppLogger.getInstance());
        SharingPresenterFields.setResources(presenter, PaymentManager.getInstance());
        SharingPresenterFields.setLogger(presenter, Analytics.getInstance());
        return presenter;
    }
}
