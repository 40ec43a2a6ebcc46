package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import addresses.RideStatus;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order's route as a list: the stops between departure and destination, with a row to add a
 * stop and one to edit all addresses. Confirming keeps the stops in the order.
 */
public class MenuTrackListView extends BaseView {

    /** The route of an order being made, or of one already created. */
    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    public interface TrackListListener {
        void onTrackSelected();

        void onStopAddFromTrack();

        void onReturnToTrack();

        void onEditAllAddress();
    }

    private TrackListListener listener;
    private DisplayType displayType = DisplayType.UNCREATED_ORDER;
    private final LinearLayout stopsContainer;

    public MenuTrackListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_track_list_view, this, true);
        stopsContainer = findViewById(R.id.menu_track_stops);
        findViewById(R.id.menu_track_add_stop).setOnClickListener(v -> {
            if (listener != null) listener.onStopAddFromTrack();
        });
        findViewById(R.id.menu_track_edit_all).setOnClickListener(v -> {
            if (listener != null) listener.onEditAllAddress();
        });
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
        findViewById(R.id.menu_track_add_stop).setVisibility(displayType == DisplayType.UNCREATED_ORDER ? VISIBLE : GONE);
    }

    @Override
    public void updateView() {
        stopsContainer.removeAllViews();
        List<RideStatus> stops = OrderManager.getInstance().getStopAddresses();
        if (stops == null) return;
        for (RideStatus stop : stops) {
            TextView row = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_stop_row, stopsContainer, false);
            row.setText(stop.getTitle());
            row.setOnClickListener(v -> {
                if (listener != null) listener.onTrackSelected();
            });
            stopsContainer.addView(row);
        }
    }

    /** The stops shown are kept in the order. */
    public void confirmSelection() {
        if (displayType == DisplayType.UNCREATED_ORDER) OrderManager.getInstance().saveStopAddresses();
    }

    /** Back goes back to the route; it is not consumed here. */
    public boolean onBackPressed() {
        if (listener != null) listener.onReturnToTrack();
        return false;
    }
}
