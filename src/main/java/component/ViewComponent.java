package component;

import dagger.Module;
import dagger.Provides;
import dagger.Subcomponent;
import android.content.Context;

import locale.LocaleManager;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.ui.bundles_history.views.JaldaToBundleInfoView2;

/** Fills the views and adapters that inject their own dependencies, from the app's component. */
@Subcomponent(modules = ViewComponent.Locales.class)
public interface ViewComponent {

    void inject(JaldaToBundleInfoView2 view);

    void inject(RequirementsAdapter adapter);

    @Module
    class Locales {
        @Provides
        static LocaleManager localeManager() {
            return LocaleManager.getInstance();
        }

        /** The application's context: an adapter made for a view outlives none of its screens. */
        @Provides
        static Context context() {
            return TaxophoneApplication.instance();
        }
    }
}
