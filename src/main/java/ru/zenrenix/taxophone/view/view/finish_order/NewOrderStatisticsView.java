/*
 * refreshViews fills each text row from the history item's data when one is set, falling back to
 * OrderManager's current order, and hides rows left empty. The finish screen drives the collapse
 * through setCollapsed and reads it back through isTopPosition. getMinSize and getMaxSize give the
 * two heights it moves the detail view between. A fare tap while collapsed animates the height up
 * to getMaxSize. When that animation ends, the panel is marked open and the Listener is told.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import addresses.Address;
import app.payment.PaymentManager;
import ordering.OrderManager;
import ordermodels.Order;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryItemDetails;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The finished ride in short: its fare, route, time and how it was paid, from the history item
 * when one is set, else from the current order. Collapsed, the panel shows the fare only; its
 * handle lets the finish screen drag it open, and a tap on the fare opens it.
 */
public class NewOrderStatisticsView extends BaseView {

    public interface Listener {
        void onStatisticsExpanded();
    }

    /**
     * Length of the expand animation, passed to createAnimation.
     */
    private static final int DURATION = 150;

    private final View detailView;
    private final View draggableView;
    private final TextView costView;
    private final TextView routeView;
    private final TextView timeView;
    private final TextView paymentView;
    private Listener listener;
    /**
     * When set, it replaces the current order as the source of the fare and the route; the time
     * row is filled from it alone.
     */
    private OrdersHistoryItem historyItem;
    /**
     * When set, its payment type is shown instead of the order's.
     */
    private PaymentOptions paymentOptions;
    /**
     * Starts false, so a new panel counts as open until setCollapsed(true) is called.
     */
    private boolean collapsed;

    public NewOrderStatisticsView(Context context) {
        this(context, null);
    }

    public NewOrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_new_order_statistics_view, this, true);
        detailView = findViewById(R.id.statistics_detail);
        draggableView = findViewById(R.id.statistics_draggable);
        costView = findViewById(R.id.statistics_cost);
        routeView = findViewById(R.id.statistics_route);
        timeView = findViewById(R.id.statistics_time);
        paymentView = findViewById(R.id.statistics_payment);
        costView.setOnClickListener(this::onCostClick);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        historyItem = item;
        // Both setters redraw at once, so callers need no separate updateView.
        refreshViews();
    }

    /** The payment the order was paid with; null leaves the order's own. */
    public void setLastLoadedPaymentOptions(PaymentOptions options) {
        paymentOptions = options;
        refreshViews();
    }

    public View getDetailView() {
        return detailView;
    }

    public View getDraggableView() {
        return draggableView;
    }

    public int getDraggableTop() {
        return draggableView.getTop();
    }

    /** The height of the panel showing the fare only. */
    public int getMinSize() {
        // getBottom is relative to the cost view's parent and is 0 before layout, in which case
        // only the detail view's bottom padding remains.
        return costView.getBottom() + detailView.getPaddingBottom();
    }

    /** The height of the panel showing everything. */
    public int getMaxSize() {
        // Measured rather than read from the current height, so it gives the open height even
        // while the panel is collapsed.
        return AnimationTypes.measureHeight(detailView);
    }

    /** The panel is open to its full height. */
    public boolean isTopPosition() {
        return !collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        if (collapsed) {
            // Pinning the height to the fare row clips the route, time and payment rows below it.
            AnimationTypes.setViewHeight(detailView, getMinSize());
        } else {
            AnimationTypes.resetView(detailView);
        }
    }

    @Override
    public void updateView() {
        refreshViews();
    }

    public void refreshViews() {
        Order order = OrderManager.getInstance().getOrder();
        OrderHistoryItemDetails details = historyItem != null ? historyItem.getHistoryItemDetails() : null;

        // Fallback order: the history details' cost, then the order's price, then 0. details is
        // null whenever no history item is set.
        double cost = details != null ? details.getCost() : order != null ? order.getPrice() : 0.0;
        // The payment token serves as the format pattern, with the cost as its single argument.
        costView.setText(String.format(PaymentManager.getInstance().getPaymentToken(), cost));

        // With a history item set, its addresses are used even when null; the order is not
        // consulted, so an item without an arrival shows the departure title alone.
        Address departure = historyItem != null ? historyItem.getDepartureAddress() : order != null ? order.getDeparture() : null;
        Address arrival = historyItem != null ? historyItem.getArrivalAddress() : order != null ? order.getArrivalPoint() : null;
        // No departure hides the row; a departure alone shows its title; both together go through
        // the route format.
        setLine(routeView, departure == null ? null : arrival == null ? departure.getTitle()
                : getContext().getString(R.string.statistics_route_format, departure.getTitle(), arrival.getTitle()));
        // Only a history item supplies a time, so the row stays hidden for the current order.
        setLine(timeView, details != null ? details.getSourceTime() : null);

        String paymentType = paymentOptions != null ? paymentOptions.getPaymentType()
                : order != null ? order.getPaymentType() : null;
        setLine(paymentView, paymentTitle(paymentType));
    }

    /**
     * A null or unrecognised type gives null, which hides the payment row.
     */
    private String paymentTitle(String paymentType) {
        if (PaymentOptions.CASH.equals(paymentType)) return getContext().getString(R.string.statistics_payment_cash);
        if (PaymentOptions.CARD.equals(paymentType)) return getContext().getString(R.string.statistics_payment_card);
        if (PaymentOptions.GOOGLE_PAY.equals(paymentType)) return getContext().getString(R.string.statistics_payment_gpay);
        if (PaymentOptions.CASHLESS.equals(paymentType)) return getContext().getString(R.string.statistics_payment_cashless);
        return null;
    }

    private static void setLine(TextView view, String text) {
        view.setText(text);
        // Null and empty text both hide the row, so it takes no space.
        view.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    /** A tap on the fare of the collapsed panel opens it. */
    private void onCostClick(View view) {
        // Taps on an open panel do nothing.
        if (!collapsed) return;
        // The animation starts from the current height, so a half-dragged panel grows on from
        // where it stands.
        PropertyAnimation animation = AnimationTypes.createAnimation(detailView, AnimationTypes.AnimatedProperty.HEIGHT,
                detailView.getHeight(), getMaxSize(), DURATION);
        animation.setOnEndListener(this::onExpanded);
        animation.start();
    }

    private void onExpanded() {
        setCollapsed(false);
        if (listener != null) listener.onStatisticsExpanded();
    }
}
