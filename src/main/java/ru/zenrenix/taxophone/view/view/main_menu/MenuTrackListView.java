package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.swipe.SwipeCallback;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order's route as a list: departure, stops and destination, each removed by a swipe or its
 * button and moved by dragging its handle, with a row to add a stop and one to edit all addresses.
 * Confirming keeps the stops in the order.
 */
public class MenuTrackListView extends BaseView implements TrackListAdapter.TrackListCallback {

    /** The route of an order being made, or of one already created. */
    public enum Mode {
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
    private Mode displayType = Mode.UNCREATED_ORDER;
    private final TrackListAdapter adapter = new TrackListAdapter();
    private final SwipeCallback swipeCallback = new SwipeCallback(adapter);

    public MenuTrackListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_track_list_view, this, true);
        RecyclerView points = findViewById(R.id.menu_track_points);
        points.setLayoutManager(new LinearLayoutManager(context));
        points.setAdapter(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(points);
        adapter.setDragListener(touchHelper::startDrag);
        adapter.setCallback(this);
        adapter.setOnItemClickListener(position -> {
            if (listener != null) listener.onTrackSelected();
        });
        findViewById(R.id.menu_track_add_stop).setOnClickListener(v -> onAddClicked());
        findViewById(R.id.menu_track_edit_all).setOnClickListener(v -> {
            if (listener != null) listener.onEditAllAddress();
        });
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDisplayType(Mode displayType) {
        this.displayType = displayType;
        adapter.setMode(displayType);
        swipeCallback.setOrderState(displayType);
        findViewById(R.id.menu_track_add_stop).setVisibility(displayType == Mode.UNCREATED_ORDER ? VISIBLE : GONE);
    }

    /** The adapter edits the order's own list of points. */
    @Override
    public void updateView() {
        adapter.setPoints(OrderManager.getInstance().getActiveOrderInfo().getAddresses());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListChanged() {
        OrderManager.getInstance().getActiveOrderInfo().setAddressChanged(true);
    }

    @Override
    public void onAddClicked() {
        if (listener != null) listener.onStopAddFromTrack();
    }

    @Override
    public void onPointDeleted() {
        OrderManager.getInstance().getActiveOrderInfo().setAddressChanged(true);
    }

    /** The stops shown are kept in the order. */
    public void confirmSelection() {
        if (displayType == Mode.UNCREATED_ORDER) OrderManager.getInstance().saveStopAddresses();
    }

    /** Back goes back to the route; it is not consumed here. */
    public boolean onBackPressed() {
        if (listener != null) listener.onReturnToTrack();
        return false;
    }
}
