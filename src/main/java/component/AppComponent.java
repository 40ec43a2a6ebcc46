package component;

import javax.inject.Singleton;

import com.google.gson.JsonObject;

import config.AppConfig;
import dagger.Component;
import location.LocationProvider;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.SessionManager;
import settings.AppSettings;
import settings.Settings2;
import special_transport.JaldaToProvider;
import version.Version;

/**
 * The app's Dagger component: the app-wide singletons (session, settings, providers), each made on
 * first use from the saved settings. The application builds one at its start; reset and reload
 * build a new one.
 */
@Singleton
@Component
public abstract class AppComponent {

    public static AppComponent getInstance() {
        return TaxophoneApplication.instance().appComponent();
    }

    /** The family account screen's component builder, on this component. */
    public ie.DaggerFamilyComponent.Builder plus(ke.FamilyModule module) {
        return ie.DaggerFamilyComponent.builder().appComponent(this).familyModule(module);
    }

    public abstract SessionManager sessionManager();

    public abstract LocationProvider locationProvider();

    public abstract Settings2 settings2();

    public abstract AppSettings appSettings();

    public abstract AppConfig appConfig();

    public abstract SavedAddressesProvider savedAddressesProvider();

    public abstract JaldaToProvider jaldaToProvider();

    public abstract ViewComponent viewComponent();

    /** The adapters that inject their own dependencies are filled by the views' component. */
    public ViewComponent getAdapterComponent() {
        return viewComponent();
    }

    /** Drops every singleton (after a log-out): each is made again from the saved settings. */
    public void reset() {
        TaxophoneApplication.instance().setAppComponent(DaggerAppComponent.create());
    }

    /** Rebuilds the graph from the saved settings (after the city or company changed); the loaded lists stay. */
    public void reload() {
        SessionManager session = sessionManager();
        reset();
        getInstance().sessionManager().keepLists(session);
    }

    /** The backend's API version from the customization ("api_version"), 0.0 when it names none. */
    public Version getApiVersion() {
        JsonObject customization = appSettings().getCustomization();
        return Version.parse(customization != null && customization.has("api_version") ? customization.get("api_version").getAsString() : null);
    }
}
