package di;

import component.AppComponent;
import dagger.Component;
import modules.PrivacyPolicyModule;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;

/** Injects the privacy policy screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = PrivacyPolicyModule.class)
public interface PrivacyPolicyComponent {

    /** The builder with the app's component already given. */
    static DaggerPrivacyPolicyComponent.Builder builder() {
        return DaggerPrivacyPolicyComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(PrivacyPolicyActivity activity);
}
