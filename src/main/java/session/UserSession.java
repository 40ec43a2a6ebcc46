package session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;

import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The signed-in user's session as the screens see it: the company's crew types as a tree of groups
 * (held and chosen in {@link CrewTypesProvider}), whether the session is signed in, and the
 * session flags the order and map screens read. The restore flag and the referral level are kept
 * in the "user_session" preferences by {@link #save()}.
 */
public class UserSession {
    private static final String RESTORE_REQUIRED = "restore_required", LEVEL = "level";
    private static UserSession instance;

    private final SharedPreferences prefs;
    private boolean restoreRequired;
    private int level;
    private boolean selectedToFirstPlace;

    public static synchronized UserSession getInstance() {
        if (instance == null) instance = new UserSession();
        return instance;
    }

    private UserSession() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("user_session", Context.MODE_PRIVATE);
        restoreRequired = prefs.getBoolean(RESTORE_REQUIRED, false);
        level = prefs.getInt(LEVEL, 0);
    }

    public void save() {
        prefs.edit().putBoolean(RESTORE_REQUIRED, restoreRequired).putInt(LEVEL, level).apply();
    }

    /** The order the app was showing is to be restored on the next start. */
    public boolean isRestoreRequired() {
        return restoreRequired;
    }

    public void setRestoreRequired(boolean restoreRequired) {
        this.restoreRequired = restoreRequired;
    }

    /** The level a referral link gave. */
    public void setLevel(int level) {
        this.level = level;
        save();
    }

    public boolean isAuthorized() {
        return SessionManager.getInstance().getSessionId() != null;
    }

    public boolean isLoggedIn() {
        return isAuthorized();
    }

    /** The phone was confirmed by a code: the backend opened a session only then. */
    public boolean isVerified() {
        return isAuthorized();
    }

    // Crew types

    public boolean isLoading() {
        return CrewTypesProvider.getInstance().isLoading();
    }

    /** Crew types are loaded again over a list already shown. */
    public boolean isRefreshing() {
        return isLoading() && CrewTypesProvider.getInstance().getData() != null;
    }

    public CrewType getSelectedCrewType() {
        return CrewTypesProvider.getInstance().getSelectedCrewType();
    }

    public CrewType getCrewType() {
        return getSelectedCrewType();
    }

    public void setSelectedCrewType(CrewType crewType) {
        CrewTypesProvider.getInstance().setSelectedCrewType(crewType);
    }

    /** The selected type's id, null for none. */
    public Integer getSelectedCrewTypeInfo() {
        CrewType selected = getSelectedCrewType();
        return selected != null ? selected.getId() : null;
    }

    public CrewType getCrewType(int id) {
        return CrewTypesProvider.getInstance().getCrewType(id);
    }

    /** The client's orders the app keeps, or only those not over yet. */
    public List<ordermodels.Order> getOrders(boolean activeOnly) {
        return activeOnly ? ordermodels.OrderStore.getInstance().getActiveOrders() : ordermodels.OrderStore.getInstance().getOrders();
    }

    /** All crew types, or only the shown ones (not hidden). */
    public List<CrewType> getCrewTypes(boolean visibleOnly) {
        return getCrewTypes(visibleOnly, false);
    }

    /** As getCrewTypes(visibleOnly), and only those outside any group when topLevelOnly. */
    public List<CrewType> getCrewTypes(boolean visibleOnly, boolean topLevelOnly) {
        if (CrewTypesProvider.getInstance().getData() == null) return Collections.emptyList();
        List<CrewType> types = new ArrayList<>();
        for (CrewType type : CrewTypesProvider.getInstance().getData().getCrewTypes()) {
            if (visibleOnly && type.isHidden() || topLevelOnly && type.getParentId() != null) continue;
            types.add(type);
        }
        return types;
    }

    /** The first shown crew type. */
    public CrewType getDefaultCrewType() {
        List<CrewType> types = getCrewTypes(true);
        return types.isEmpty() ? null : types.get(0);
    }

    public int getDefaultCrewGroupId() {
        CrewType type = getDefaultCrewType();
        return type != null && type.getId() != null ? type.getId() : 0;
    }

    /** The group holding the type, null for a type outside any group. */
    public CrewType getParentType(CrewType type) {
        return type == null || type.getParentId() == null ? null : getCrewType(type.getParentId());
    }

    /** The types directly in the group. */
    public List<CrewType> getChildren(CrewType group) {
        List<CrewType> children = new ArrayList<>();
        if (group == null) return children;
        for (CrewType type : getCrewTypes(false)) {
            if (group.getId() != null && group.getId().equals(type.getParentId())) children.add(type);
        }
        return children;
    }

    public List<CrewType> getSubTypes(CrewType group) {
        return getChildren(group);
    }

    public List<CrewType> getGroupCrewTypes(CrewType group) {
        return getChildren(group);
    }

    /** The top group the type stands in: the type itself outside any group. */
    public CrewType getSuperGroup(CrewType type) {
        CrewType parent = getParentType(type);
        return parent == null ? type : getSuperGroup(parent);
    }

    public CrewType getGroupOf(CrewType type) {
        return getSuperGroup(type);
    }

    /** The shown groups (types holding others). */
    public List<CrewType> getCrewGroups() {
        List<CrewType> groups = new ArrayList<>();
        for (CrewType type : getCrewTypes(true)) {
            if (type.isGroup()) groups.add(type);
        }
        return groups;
    }

    public boolean hasCrewGroups() {
        return !getCrewGroups().isEmpty();
    }

    public boolean isCrewGroupEnabled() {
        return hasCrewGroups();
    }

    /** The selection stands in a group (or is one). */
    public boolean isCrewGroupSelected() {
        CrewType selected = getSelectedCrewType();
        return selected != null && (selected.isGroup() || selected.getParentId() != null);
    }

    public boolean hasOnlyOneCrewType() {
        return getCrewTypes(true).size() == 1;
    }

    public boolean hasNoCrewTypes() {
        return getCrewTypes(true).isEmpty();
    }

    /** A choice is offered in the regular order mode when there are two shown types or more. */
    public boolean canSelectCrewType(boolean regularOrderMode) {
        return regularOrderMode && getCrewTypes(true).size() > 1;
    }

    /** The tab the selection belongs to: the id of its top group, 0 for none. */
    public int getUiTabId() {
        CrewType group = getSuperGroup(getSelectedCrewType());
        return group != null && group.getId() != null ? group.getId() : 0;
    }

    /** The map puts the selected type's cars first until it has done so once. */
    public boolean isSelectedToFirstPlace() {
        return selectedToFirstPlace;
    }

    public void setSelectedToFirstPlace(boolean selectedToFirstPlace) {
        this.selectedToFirstPlace = selectedToFirstPlace;
    }

    // Session modes the map and menus read: no part of the app turns one on, so each is off.

    public boolean isDemo() {
        return false;
    }

    public boolean isRestricted() {
        return false;
    }

    public boolean isRoutesHidden() {
        return false;
    }

    public boolean isDriver() {
        return false;
    }

    public boolean isDriving() {
        return false;
    }

    public boolean isArrived() {
        return false;
    }

    public boolean isSearching() {
        return false;
    }

    public boolean isCompactMode() {
        return false;
    }

    public boolean isAddressHidden() {
        return false;
    }

    public boolean isHistoryMode() {
        return false;
    }

    public boolean isTechnicsMode() {
        return false;
    }

    public boolean isRouteDisplayBlocked() {
        return false;
    }

    public boolean isTrackDisplayBlocked() {
        return false;
    }

    public boolean isMapDisplayBlocked() {
        return false;
    }
}
