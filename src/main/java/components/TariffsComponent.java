package components;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import modules.TariffsModule;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/** Injects the tariffs screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = TariffsModule.class)
public interface TariffsComponent {

    /** The builder with the app's component already given. */
    static DaggerTariffsComponent.Builder builder() {
        return DaggerTariffsComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(TariffsActivity activity);
}
