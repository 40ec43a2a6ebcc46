/*
 * Lists the crew types of one super group as tappable rows and keeps a local pick apart from the
 * session's selected crew type until it is confirmed. setSuperGroup resets the pick to the
 * session's selection, calls refresh and tells the listener the list changed. Tapping a row only
 * moves the pick. confirmSelection writes the pick to UserSession, and back puts the pick back to
 * the session's value.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import session.UserSession;

/** The crew types of a super group to pick from; the pick is kept once confirmed. */
public class CrewGroupTypeView extends BaseView {

    public interface CrewGroupTypeListener {
        void onCrewTypeChanged();

        void onCrewTypesChanged();
    }

    /**
     * May be null; every call through it is checked first.
     */
    private CrewGroupTypeListener listener;
    private final LinearLayout typesContainer;
    private CrewType superGroup;
    /**
     * The row tapped last; it differs from the session's selection only until it is confirmed or
     * dropped.
     */
    private CrewType picked;

    public CrewGroupTypeView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_crew_group_type_view, this, true);
        typesContainer = findViewById(R.id.menu_crew_group_types);
    }

    public void setListener(CrewGroupTypeListener listener) {
        this.listener = listener;
    }

    public void setSuperGroup(CrewType superGroup) {
        this.superGroup = superGroup;
        picked = UserSession.getInstance().getSelectedCrewType();
        refresh();
        if (listener != null) listener.onCrewTypesChanged();
    }

    @Override
    public void updateView() {
        // Rows are rebuilt from scratch each time, so a null super group leaves the container
        // empty.
        typesContainer.removeAllViews();
        if (superGroup == null) return;
        List<CrewType> types = UserSession.getInstance().getGroupCrewTypes(superGroup);
        for (CrewType type : types) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_stop_row, typesContainer, false);
            row.setText(type.getName());
            // Compared with equals, so the row stays marked even when the picked object is a
            // different instance of the same type.
            row.setSelected(type.equals(picked));
            row.setOnClickListener(v -> {
                picked = type;
                refresh();
            });
            typesContainer.addView(row);
        }
    }

    /** The picked type becomes the selected crew type. */
    public void confirmSelection() {
        // Nothing is written and no event fires when the pick already equals the session's
        // selection, so confirming twice reports one change.
        if (picked != null && !picked.equals(UserSession.getInstance().getSelectedCrewType())) {
            UserSession.getInstance().setSelectedCrewType(picked);
            if (listener != null) listener.onCrewTypeChanged();
        }
    }

    /** Back drops a pick not confirmed yet; true when there was one. */
    public boolean onBackPressed() {
        CrewType selected = UserSession.getInstance().getSelectedCrewType();
        // Returning true tells the caller the back press was consumed; with no pending pick it
        // returns false and the caller handles back.
        if (picked != null && !picked.equals(selected)) {
            picked = selected;
            refresh();
            return true;
        }
        return false;
    }
}
