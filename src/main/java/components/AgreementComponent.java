package components;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import modules.AgreementModule;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;

/** Injects the client agreement screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = AgreementModule.class)
public interface AgreementComponent {

    /** The builder with the app's component already given. */
    static DaggerAgreementComponent.Builder builder() {
        return DaggerAgreementComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(AgreementActivity activity);
}
