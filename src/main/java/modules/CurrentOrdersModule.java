/*
 * Dagger module for the current orders screen. Its provides methods carry no scope, so every
 * injection builds a fresh CurrentOrdersScreenView and a fresh CurrentOrdersPresenterImpl on the
 * activity. Before the presenter is returned, ten CurrentOrdersPresenterFields setters each hand
 * it one dependency.
 */
package modules;

import android.app.Activity;

import analytics.AddressSource;
import app.payment.PaymentManager;
import component.AppComponent;
import currentorders.CurrentOrdersPresenter;
import currentorders.CurrentOrdersPresenterFields;
import currentorders.CurrentOrdersPresenterImpl;
import currentorders.CurrentOrdersView;
import dagger.Module;
import dagger.Provides;
import environment.Environment;
import logging.AppLogger;
import ordering.OrderManager;
import requirements.RequirementsProvider;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderListRepository;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersScreenView;
import session.UserSession;
import settings.Settings2;

/** The view and presenter of the current orders screen, made in its activity; the presenter's fields set as CurrentOrdersPresenterFields sets them. */
@Module
public class CurrentOrdersModule {
    private final Activity activity;

    public CurrentOrdersModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    public CurrentOrdersView view() {
        // Built on the same activity that the presenter below receives.
        return new CurrentOrdersScreenView(activity);
    }

    @Provides
    public CurrentOrdersPresenter presenter() {
        // The presenter is constructed first and filled afterwards, so code injected with
        // CurrentOrdersPresenter gets it only after all ten setters have run.
        CurrentOrdersPresenterImpl presenter = new CurrentOrdersPresenterImpl(activity);
        CurrentOrdersPresenterFields.setRouter(presenter, AddressSource.getInstance());
        CurrentOrdersPresenterFields.setSettings(presenter, AppComponent.getInstance());
        // Unlike the other arguments, this is a new OrderListRepository for each presenter rather
        // than an object shared through getInstance.
        CurrentOrdersPresenterFields.setLogger(presenter, new OrderListRepository());
        CurrentOrdersPresenterFields.setNavigator(presenter, UserSession.getInstance());
        CurrentOrdersPresenterFields.setTimer(presenter, AppLogger.getInstance());
        CurrentOrdersPresenterFields.setDialogs(presenter, OrderManager.getInstance());
        CurrentOrdersPresenterFields.setResources(presenter, PaymentManager.getInstance());
        CurrentOrdersPresenterFields.setRepository(presenter, RequirementsProvider.getInstance());
        CurrentOrdersPresenterFields.setDriver(presenter, Settings2.getInstance());
        CurrentOrdersPresenterFields.setOrders(presenter, Environment.getInstance());
        return presenter;
    }
}
