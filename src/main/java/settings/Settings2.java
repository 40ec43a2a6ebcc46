package settings;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Context;
import android.content.SharedPreferences;

import component.AppComponent;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToAccess;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import crewtypes.CrewTypesProvider;
import ordersettings.OrderSettings;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import special_transport.JaldaToProvider;

/** The user's app settings, kept in the "settings" preferences. */
@Singleton
public class Settings2 {
    private final SharedPreferences prefs;

    public static Settings2 getInstance() {
        return AppComponent.getInstance().settings2();
    }

    @Inject
    Settings2() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** True when the user turned off the saved-address shortcuts on the home screen. */
    public boolean isShortcutsHidden() {
        return prefs.getBoolean("shortcuts_hidden", false);
    }

    /** The company's simplified main menu: crew types and buttons without the additional group. */
    public boolean isSimplifiedMenu() {
        return OrderSettings.isSimplifiedMenu();
    }

    /** Special transport's state, kept by {@link JaldaToProvider}. */
    public boolean isJaldaToMode() {
        return JaldaToProvider.getInstance().isJaldaToMode();
    }

    /** The menu goes through the special-transport request: the selected crew type takes bundles. */
    public boolean isJaldaToEnabled() {
        return JaldaToProvider.getInstance().isJaldaToMode();
    }

    public JaldaToAccess getJaldaToAccess() {
        return JaldaToProvider.getInstance().getAccess();
    }

    public WorkType getWorkType() {
        return JaldaToProvider.getInstance().getWorkType();
    }

    public JaldaToOrder getJaldaToOrder() {
        return JaldaToProvider.getInstance().getJaldaToOrder();
    }

    public List<JaldaToOrder> getOrders() {
        return JaldaToProvider.getInstance().getBundleOrders();
    }

    public OrderBundle getOrderBundle() {
        return JaldaToProvider.getInstance().getOrderBundle();
    }

    /** The crew type picked in the special-transport menu becomes the order's crew type. */
    public void setCrewTypeId(Integer id) {
        CrewTypesProvider.getInstance().setSelectedCrewType(CrewTypesProvider.getInstance().getCrewType(id));
    }

    /** The selected crew type needs the destination. */
    public boolean isArrivalAddressRequired() {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        return crewType != null && crewType.isRouteRequired();
    }

    /** A destination may be given unless the selected crew type takes the pickup address only. */
    public boolean isArrivalAddressAllowed() {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        return crewType == null || !crewType.isSingleStop();
    }

    /** A special-transport crew type is selected. */
    public void setSpecialCrewTypeSelected(boolean selected) {
        prefs.edit().putBoolean("special_crew_type_selected", selected).apply();
    }

    public void setCrewTypeSelected(boolean selected) {
        prefs.edit().putBoolean("crew_type_selected", selected).apply();
    }

    /** The bundles' status screen is the one to return to. */
    public void setBundleOpened(boolean opened) {
        prefs.edit().putBoolean("bundle_opened", opened).apply();
    }
}
