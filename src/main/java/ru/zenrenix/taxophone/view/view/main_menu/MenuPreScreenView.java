/*
 * Builds the menu's start screen from a display type. updateView sets the hint text and, only when
 * destinations are allowed, adds one tappable row for OrderManager's destination address. A tap on
 * the hint asks the listener to open the menu. A tap on the row hands that address to the
 * listener, with showMap false. Both setDisplayType and prepare rebuild the screen through
 * refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import addresses.RideStatus;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The start screen of the menu: "Where to?", and the last destination as a ride template. The
 * template picks its address as the destination; "Where to?" opens the menu.
 */
public class MenuPreScreenView extends BaseView {

    /** Whether the screen offers a destination at all. */
    public enum DisplayType {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION
    }

    public interface PreScreenListener {
        void onPreScreenSelected(RideStatus templateStatus, boolean showMap);

        void onMenuOpened();
    }

    private PreScreenListener listener;
    private DisplayType displayType = DisplayType.CAN_USE_DESTINATION;
    private final TextView whereToView;
    private final LinearLayout templatesContainer;

    public MenuPreScreenView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_pre_screen_view, this, true);
        whereToView = findViewById(R.id.menu_pre_screen_where_to);
        templatesContainer = findViewById(R.id.menu_pre_screen_templates);
        whereToView.setOnClickListener(v -> {
            if (listener != null) listener.onMenuOpened();
        });
    }

    /** Sets the screen up before it is first shown. */
    public void prepare() {
        setAlpha(1f);
        refresh();
    }

    public void setListener(PreScreenListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        refresh();
    }

    @Override
    public void updateView() {
        boolean destination = displayType == DisplayType.CAN_USE_DESTINATION;
        whereToView.setText(destination ? R.string.menu_address_arrival_hint : R.string.menu_address_departure_hint);
        // The container is cleared on every refresh, so repeated calls never stack rows; in the
        // departure case it stays empty.
        templatesContainer.removeAllViews();
        if (!destination) return;
        RideStatus template = OrderManager.getInstance().getDestinationAddress();
        // A missing address, a null title or an empty title leaves no template row.
        if (template == null || template.getTitle() == null || template.getTitle().isEmpty()) return;
        // The row is inflated with attachToRoot false so it can be cast to TextView and added
        // explicitly below; the layout's root must therefore be a TextView.
        TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_stop_row, templatesContainer, false);
        row.setText(template.getTitle());
        row.setOnClickListener(v -> {
            if (listener != null) listener.onPreScreenSelected(template, false);
        });
        templatesContainer.addView(row);
    }
}
