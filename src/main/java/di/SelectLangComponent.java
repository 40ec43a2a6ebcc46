package di;

import component.AppComponent;
import dagger.Component;
import modules.SelectLangModule;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;

/** Injects the language choice screen: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = SelectLangModule.class)
public interface SelectLangComponent {

    /** The builder with the app's component already given. */
    static DaggerSelectLangComponent.Builder builder() {
        return DaggerSelectLangComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(SelectLangActivity activity);
}
