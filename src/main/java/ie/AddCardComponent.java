package ie;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import ke.AddCardModule;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;

/** Injects the add-card screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = AddCardModule.class)
public interface AddCardComponent {

    /** The builder with the app's component already given. */
    static DaggerAddCardComponent.Builder builder() {
        return DaggerAddCardComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(AddCardActivity activity);
}
