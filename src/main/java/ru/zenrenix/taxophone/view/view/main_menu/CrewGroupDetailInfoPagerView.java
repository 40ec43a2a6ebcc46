package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseMenuView;
import session.UserSession;

/**
 * The detail pages of the selected crew group: one page a type of the group, with the menu's tabs
 * as indicator. Confirming makes the type on the current page the selected one.
 */
public class CrewGroupDetailInfoPagerView extends BaseMenuView {

    public CrewGroupDetailInfoPagerView(Context context) {
        super(context);
        initViews();
    }

    public void setSelectedCrewType(CrewType crewType) {
        selectedCrewType = crewType;
        resetPage();
    }

    /** Loads the types of the group the selected crew type belongs to. */
    public void loadPages() {
        UserSession session = UserSession.getInstance();
        if (selectedCrewType == null) selectedCrewType = session.getSelectedCrewType();
        CrewType group = selectedCrewType == null ? null : session.getGroupOf(selectedCrewType);
        List<CrewType> types = group == null ? null : session.getGroupCrewTypes(group);
        if (types == null || types.isEmpty()) {
            types = session.getCrewTypes(true);
        }
        if (types == null) return;
        adapter.setItems(types);
        if (tabLayout != null && !types.isEmpty()) {
            tabLayout.setupWithViewPager(pager, true);
        }
    }

    public void refreshPages() {
        updateViews();
        resetPage();
    }

    /** Shows the page of the selected crew type. */
    public void resetPage() {
        int index = indexOf(selectedCrewType);
        if (index >= 0 && pager.getCurrentItem() != index) pager.setCurrentItem(index, false);
        selectedIndex = index;
    }

    public void resetPages() {
        loadPages();
        refreshPages();
    }

    public void reset() {
        selectedCrewType = UserSession.getInstance().getSelectedCrewType();
        resetPage();
    }

    /** Makes the type shown on the current page the selected one. */
    public void confirmSelection() {
        CrewType shown = pageType(pager.getCurrentItem());
        if (shown == null) return;
        selectedCrewType = shown;
        selectedIndex = pager.getCurrentItem();
        UserSession.getInstance().setSelectedCrewType(shown);
    }

    /** Back returns to the selected type's page first; true when it did. */
    public boolean onBackPressed() {
        int index = indexOf(selectedCrewType);
        if (index >= 0 && pager.getCurrentItem() != index) {
            pager.setCurrentItem(index, true);
            return true;
        }
        return false;
    }

    @Override
    public void updateView() {
        updateViews();
    }

    private int indexOf(CrewType crewType) {
        if (crewType == null) return -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            CrewType type = pageType(i);
            if (type != null && type.getId().equals(crewType.getId())) return i;
        }
        return -1;
    }

    private CrewType pageType(int position) {
        return adapter.getItem(position);
    }
}
