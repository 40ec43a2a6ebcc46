/*
 * Shows the title of the current order's departure address and holds a listener for accepted
 * orders. updateView re-reads the departure from OrderManager each time, so the text follows the
 * current order and keeps no copy of it.
 */
package app.jaldato.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import addresses.RideStatus;
import app.crew.Crew;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The special transport order sheet: its work address, and the vehicle taken for it. */
public class JaldaToView extends BaseView {

    public interface JaldaToViewListener {
        void onOrderAccepted(Crew crew);
    }

    private JaldaToViewListener listener;
    private final TextView addressView;

    public JaldaToView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_jaldato_view, this, true);
        // Looked up after inflate, since the view exists only once the layout has been added to
        // this view.
        addressView = findViewById(R.id.menu_jaldato_address);
    }

    public void setListener(JaldaToViewListener listener) {
        this.listener = listener;
    }

    public void refreshAddresses() {
        RideStatus departure = OrderManager.getInstance().getDepartureAddressValue();
        // A missing departure clears the text instead of leaving the previous address on screen.
        addressView.setText(departure == null ? null : departure.getTitle());
    }

    @Override
    public void updateView() {
        refreshAddresses();
    }

    public boolean onBackPressed() {
        return false;
    }
}
