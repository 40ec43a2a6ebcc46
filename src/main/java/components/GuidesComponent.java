package components;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import modules.GuidesModule;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;

/** Injects the guides screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = GuidesModule.class)
public interface GuidesComponent {

    /** The builder with the app's component already given. */
    static Builder builder() {
        return DaggerGuidesComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(GuidesActivity activity);

    @Component.Builder
    interface Builder {
        Builder module(GuidesModule module);

        Builder appComponent(AppComponent appComponent);

        GuidesComponent build();
    }
}
