/*
 * Shows one of four children of the inflated layout at a time: the orders list, the empty or error
 * text, one order's details, or a container holding a view that the caller supplies. The
 * presenter-facing methods each fill one of these children, and the private show method makes it
 * the only visible one. Clicks are not handled here but are passed to the listener. The orders
 * field and shownItem are the state shared with the click handlers: row clicks index into the last
 * list given to showOrders, and photo and options clicks act on the item last given to
 * showOrderDetails.
 */
package ru.zenrenix.taxophone.ui.orders_history.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.orders.adapters.OrdersHistoryAdapter;
import app.orders.adapters.PhotosAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ui.orders_history.OrdersDisplayType;
import ui.orders_history.OrdersHistoryView;

/** The order history screen: the list of past orders, an order's details with its actions, or a nested screen. */
public class OrdersHistoryScreenView extends BaseView implements OrdersHistoryView {
    private final RecyclerView ordersList;
    private final TextView emptyView;
    private final View detailsView;
    private final OrdersHistoryAddressView detailsAddressView;
    private final ViewGroup contentContainer;
    private final OrdersHistoryAdapter adapter = new OrdersHistoryAdapter();
    private final PhotosAdapter photosAdapter = new PhotosAdapter();
    private final RecyclerView photosList;
    /**
     * Never null, because showOrders swaps null for an empty list. Row click positions are looked
     * up in this list.
     */
    private List<OrdersHistoryItem> orders = new ArrayList<>();
    /**
     * Set by showOrderDetails and read later by the photo and options click handlers.
     */
    private OrdersHistoryItem shownItem;
    /**
     * May be null, so every click handler checks it before calling.
     */
    private Listener listener;

    public OrdersHistoryScreenView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.orders_history_screen_view, this, true);
        ordersList = findViewById(R.id.orders_history_list);
        emptyView = findViewById(R.id.orders_history_empty);
        detailsView = findViewById(R.id.order_history_details);
        contentContainer = findViewById(R.id.order_history_content);
        // Built in code with the DETAIL display type, then placed into the address container of
        // the layout.
        detailsAddressView = new OrdersHistoryAddressView(context);
        detailsAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
        ((ViewGroup) findViewById(R.id.order_history_address_container)).addView(detailsAddressView);
        ordersList.setLayoutManager(new LinearLayoutManager(context));
        ordersList.setAdapter(adapter);
        adapter.setOnItemClickListener(position -> {
            // Drops a click for a row that is not in orders; for example, position 3 with 3 orders
            // is ignored.
            if (listener != null && position < orders.size()) listener.onOrderClicked(orders.get(position));
        });
        photosList = findViewById(R.id.order_history_photos);
        photosList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        photosList.setAdapter(photosAdapter);
        photosAdapter.setOnItemClickListener(position -> {
            // The position indexes the photos of shownItem's feedback, which is the same list
            // handed to photosAdapter in showOrderDetails. The listener receives the photo's
            // number, not its position in the list.
            if (listener != null) listener.onPhotoClicked(shownItem, shownItem.getFeedback().getPhotos().get(position).getNumber());
        });
        // These buttons only report a display type; what appears next depends on the listener.
        findViewById(R.id.order_history_feedback).setOnClickListener(v -> open(OrdersDisplayType.ORDER_FEEDBACK));
        findViewById(R.id.order_history_track).setOnClickListener(v -> open(OrdersDisplayType.ORDER_TRACK));
        findViewById(R.id.order_history_chat).setOnClickListener(v -> open(OrdersDisplayType.ORDER_CHAT));
        findViewById(R.id.order_history_options).setOnClickListener(v -> {
            if (listener != null) listener.onOptionsClicked(shownItem);
        });
    }

    private void open(OrdersDisplayType displayType) {
        if (listener != null) listener.onOpen(displayType);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void showOrders(List<OrdersHistoryItem> orders) {
        // Swapping null for an empty list makes the empty text show and gives row clicks a list of
        // size 0.
        this.orders = orders != null ? orders : new ArrayList<>();
        adapter.setItems(this.orders);
        adapter.notifyDataSetChanged();
        // The text is set again because showError reuses emptyView for its own message.
        emptyView.setText(R.string.orders_history_empty);
        show(this.orders.isEmpty() ? emptyView : ordersList);
    }

    @Override
    public void showOrderDetails(OrdersHistoryItem item) {
        shownItem = item;
        detailsAddressView.setOrdersHistoryItem(item);
        detailsAddressView.updateView();
        // With no item, or an item without feedback, the adapter is given null photos.
        photosAdapter.setPhotos(item != null && item.getFeedback() != null ? item.getFeedback().getPhotos() : null);
        photosAdapter.notifyDataSetChanged();
        show(detailsView);
    }

    @Override
    public void showContent(View content) {
        contentContainer.removeAllViews();
        // An Android view can have only one parent, so it is detached from any previous one before
        // being added here. removeAllViews above drops the content that was shown before.
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        contentContainer.addView(content);
        show(contentContainer);
    }

    @Override
    public void showError(String message) {
        emptyView.setText(message);
        show(emptyView);
    }

    /**
     * Makes the given view visible and sets the other three to GONE; for example, showError shows
     * emptyView and hides the list, the details and the content.
     */
    private void show(View shown) {
        for (View view : new View[]{ordersList, emptyView, detailsView, contentContainer}) {
            view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
        }
    }
}
