package component;

import dagger.Module;
import dagger.Provides;
import dagger.Subcomponent;
import locale.LocaleManager;
import ru.zenrenix.taxophone.ui.bundles_history.views.JaldaToBundleInfoView2;

/** Fills the views that inject their own dependencies, from the app's component. */
@Subcomponent(modules = ViewComponent.Locales.class)
public interface ViewComponent {

    void inject(JaldaToBundleInfoView2 view);

    @Module
    class Locales {
        @Provides
        static LocaleManager localeManager() {
            return LocaleManager.getInstance();
        }
    }
}
