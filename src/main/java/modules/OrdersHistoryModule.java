/*
 * Dagger module for the order history screen: the held activity is the Context binding. Each
 * unscoped request builds a new OrdersHistoryScreenView or OrdersHistoryPresenter.
 */
package modules;

import android.app.Activity;
import android.content.Context;

import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryScreenView;
import ui.orders_history.OrdersHistoryContract;
import ui.orders_history.OrdersHistoryPresenter;
import ui.orders_history.OrdersHistoryView;

/** The view and presenter of the order history screen, made in its activity. */
@Module
public class OrdersHistoryModule {
    private final Activity activity;

    public OrdersHistoryModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    OrdersHistoryView view() {
        return new OrdersHistoryScreenView(activity);
    }

    /**
     * The Context parameter comes from this module's own context binding, so the presenter
     * receives the activity itself.
     */
    @Provides
    OrdersHistoryContract presenter(Context context) {
        return new OrdersHistoryPresenter(context);
    }
}
