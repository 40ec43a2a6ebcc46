package ie;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import ke.FamilyModule;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;

/** Injects the family account screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = FamilyModule.class)
public interface FamilyComponent {

    void inject(FamilyActivity activity);
}
