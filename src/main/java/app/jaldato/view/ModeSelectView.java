/*
 * Shows a text chosen from the work mode and crew type. On confirmation it makes the crew type the
 * session's selected one. Each setter stores its value and rebuilds the text at once, so
 * setWorkMode and setCrewType can be called in either order. BECOME_DRIVER shows a fixed string,
 * and the other modes show the crew type's offer text. Only PARTNER_CREW_TYPE with a crew type set
 * can confirm, and the listener then receives the session's current city.
 */
package app.jaldato.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import cities.City;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import session.SessionManager;
import session.UserSession;

/**
 * The page of a crew type that works through a partner or an offer, or of becoming a driver: its
 * text, and the confirmation that takes the crew type as the order's tariff.
 */
public class ModeSelectView extends BaseView {

    public enum WorkMode {
        OFFER_SITE,
        PARTNER_CREW_TYPE,
        BECOME_DRIVER
    }

    public interface ModeSelectListener {
        void onTariffChanged(City city);
    }

    private ModeSelectListener listener;
    /**
     * Defaulting to PARTNER_CREW_TYPE lets a view that is given only a crew type confirm it.
     */
    private WorkMode workMode = WorkMode.PARTNER_CREW_TYPE;
    private CrewType crewType;
    private final TextView textView;

    public ModeSelectView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_mode_select_view, this, true);
        textView = findViewById(R.id.menu_mode_select_text);
        findViewById(R.id.menu_mode_select_confirm).setOnClickListener(v -> confirmSelection());
    }

    public void setListener(ModeSelectListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        update();
    }

    public void setCrewType(CrewType crewType) {
        this.crewType = crewType;
        update();
    }

    public void update() {
        if (workMode == WorkMode.BECOME_DRIVER) {
            textView.setText(R.string.menu_mode_become_driver);
        } else {
            // OFFER_SITE and PARTNER_CREW_TYPE both show the offer text, and a null crew type
            // clears the text.
            textView.setText(crewType != null ? crewType.getOfferText() : null);
        }
    }

    /** The crew type shown becomes the order's tariff. */
    public void confirmSelection() {
        // For example, OFFER_SITE with a crew type set, or BECOME_DRIVER, returns here and the
        // selection stays unchanged.
        if (workMode != WorkMode.PARTNER_CREW_TYPE || crewType == null) return;
        // The selection is stored before the listener runs, so the listener already sees the new
        // tariff.
        UserSession.getInstance().setSelectedCrewType(crewType);
        if (listener != null) listener.onTariffChanged(SessionManager.getInstance().getCurrentCity());
    }

    public boolean onBackPressed() {
        return false;
    }
}
