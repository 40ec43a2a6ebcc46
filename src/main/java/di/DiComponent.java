package di;

import component.AppComponent;
import dagger.Component;
import modules.OrdersHistoryModule;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;

/** Injects the order history screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = OrdersHistoryModule.class)
public interface DiComponent {

    /** The builder with the app's component already given. */
    static DaggerDiComponent.Builder builder() {
        return DaggerDiComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(OrdersHistoryActivity activity);
}
