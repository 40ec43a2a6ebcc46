/*
 * Shows the offer text of the crew type selected in the user session, either on one line or in
 * full. A tap on the text flips between the two and refreshes the view. collapse and Back fold it
 * again, and updateView reads the session and the expanded flag on each redraw.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import session.UserSession;

/**
 * The partner's offer for the selected crew type: its text, folded to a line or shown in full.
 */
public class PartnerView extends BaseView {

    public interface PartnerListener {
        boolean isAuctionReady();
    }

    private PartnerListener listener;
    private final TextView offerText;
    /**
     * False means one line. It starts false, so the offer first shows folded; only updateView
     * turns the flag into a line limit.
     */
    private boolean expanded;

    public PartnerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_partner_view, this, true);
        offerText = findViewById(R.id.menu_partner_offer);
        offerText.setOnClickListener(v -> {
            expanded = !expanded;
            refresh();
        });
    }

    public void setListener(PartnerListener listener) {
        this.listener = listener;
    }

    @Override
    public void updateView() {
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        // With no crew type selected, the text is cleared rather than left over from an earlier
        // one.
        offerText.setText(crewType == null ? null : crewType.getOfferText());
        // Integer.MAX_VALUE lifts the line limit, so the whole offer shows.
        offerText.setMaxLines(expanded ? Integer.MAX_VALUE : 1);
    }

    public void collapse() {
        expanded = false;
        refresh();
    }

    /** Back folds the text first; true when it did. */
    public boolean onBackPressed() {
        // Back is consumed only while the text is expanded. When folded it returns false, so the
        // caller handles Back itself.
        if (expanded) {
            collapse();
            return true;
        }
        return false;
    }
}
