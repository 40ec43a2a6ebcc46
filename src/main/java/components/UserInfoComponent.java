package components;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import modules.UserInfoModule;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

/** Injects the profile screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = UserInfoModule.class)
public interface UserInfoComponent {

    /** The builder with the app's component already given. */
    static DaggerUserInfoComponent.Builder builder() {
        return DaggerUserInfoComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(UserInfoActivity activity);
}
