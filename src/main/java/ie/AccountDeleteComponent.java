package ie;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import ke.AccountDeleteModule;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;

/** Injects the account deletion screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = AccountDeleteModule.class)
public interface AccountDeleteComponent {

    /** The builder with the app's component already given. */
    static DaggerAccountDeleteComponent.Builder builder() {
        return DaggerAccountDeleteComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(AccountDeleteActivity activity);
}
