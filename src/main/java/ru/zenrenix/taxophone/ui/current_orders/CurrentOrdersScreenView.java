/*
 * Implements the current-orders view contract: callers push orders and bundles, which it copies
 * and turns into title-and-state rows for two RowsAdapter instances. The tab shown decides which
 * adapter the single RecyclerView holds. A row click reports only a position, which indexes the
 * copied list returned by getCurrentOrders or getCurrentBundles because rows are built in list
 * order. Progress, list, empty text, filter row and action button change only when these methods
 * are called; on its own the view reacts only to tab selection.
 */
package ru.zenrenix.taxophone.ui.current_orders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import base.ActionCallback;
import base.BaseAdapter;
import currentorders.CurrentOrdersView;
import dialogs.AlertDialogs;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ordermodels.Order;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The current orders screen: the orders and bundles tabs, a filter row, the list of the tab shown. */
public class CurrentOrdersScreenView extends BaseView implements CurrentOrdersView {
    private final TabLayout tabs;
    private final TabLayout chips;
    private final RecyclerView list;
    private final TextView emptyView;
    private final ProgressBar progress;
    private final View actionButton;
    /**
     * Each adapter keeps its rows while the other is attached, so switching tabs shows the last
     * rows set without rebuilding them.
     */
    private final RowsAdapter ordersAdapter = new RowsAdapter();
    private final RowsAdapter bundlesAdapter = new RowsAdapter();
    /**
     * Copies of what was last set, kept so a clicked position can be mapped back to its order or
     * bundle.
     */
    private List<Order> orders = new ArrayList<>();
    private List<OrderBundle> bundles = new ArrayList<>();

    public CurrentOrdersScreenView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.current_orders_screen_view, this, true);
        tabs = findViewById(R.id.current_orders_tabs);
        chips = findViewById(R.id.current_orders_chips);
        list = findViewById(R.id.current_orders_list);
        emptyView = findViewById(R.id.current_orders_empty);
        progress = findViewById(R.id.current_orders_progress);
        actionButton = findViewById(R.id.current_orders_action);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Tab order matters: position 0 is bundles and 1 is orders, the mapping that selectTab and
        // the listener in setupTabs both rely on.
        tabs.addTab(tabs.newTab().setText(R.string.current_orders_tab_bundles));
        tabs.addTab(tabs.newTab().setText(R.string.current_orders_tab_orders));
    }

    @Override
    public void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void selectTab(int tabId) {
        TabLayout.Tab tab = tabs.getTabAt(tabId);
        // An out-of-range id selects no tab but still attaches the orders adapter, since any id
        // other than 0 maps to it.
        if (tab != null) tab.select();
        // Attaching directly as well covers a tab that was already selected, where TabLayout
        // reports a reselection and no selection listener runs.
        list.setAdapter(tabId == 0 ? bundlesAdapter : ordersAdapter);
    }

    @Override
    public void showDialog(String timerText, String title, Function0<Unit> callback) {
        // The title goes above the timer text on its own line; only the positive button runs the
        // callback.
        new AlertDialogs.AlertDialogBuilder(getContext()).setMessage(title + "\n" + timerText)
                .setPositiveButton(R.string.app_yes, callback::invoke).setNegativeButton(R.string.app_no, null)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    @Override
    public void showConfirm(String timerText, Function0<Unit> callback) {
        new AlertDialogs.AlertDialogBuilder(getContext()).setMessage(timerText)
                .setPositiveButton(R.string.app_yes, callback::invoke).setNegativeButton(R.string.app_no, null)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle());
    }

    /** The filter row reports the picked filter's position. */
    @Override
    public void setupChips(boolean visible, Function1<? super Integer, Unit> callback) {
        chips.setVisibility(visible ? VISIBLE : GONE);
        // Clearing before adding keeps a repeated setup from reporting each pick more than once.
        chips.clearOnTabSelectedListeners();
        chips.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Reports the position, so the callback sees 0 for the first filter; reselecting
                // the same filter reports nothing.
                callback.invoke(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public List<View> getAllTabs() {
        List<View> views = new ArrayList<>();
        // Returns the tab views in position order, bundles first.
        for (int i = 0; i < tabs.getTabCount(); i++) views.add(tabs.getTabAt(i).view);
        return views;
    }

    /** The tabs show only where there are bundles to choose; the list keeps clear of the action button. */
    @Override
    public void setupTabs(boolean force, TabLayout.OnTabSelectedListener callback, int bottomPadding, int fabHeight) {
        tabs.setVisibility(force ? VISIBLE : GONE);
        // This clears the caller's earlier listener and the adapter-switching one together, so
        // both are added again on every setup.
        tabs.clearOnTabSelectedListeners();
        tabs.addOnTabSelectedListener(callback);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the list's adapter matching the tab picked by touch; position 0 shows
                // bundles.
                list.setAdapter(tab.getPosition() == 0 ? bundlesAdapter : ordersAdapter);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Example: padding 16 and an action button 56 high give 72 pixels of bottom padding, so
        // the last row can scroll above the button.
        list.setPadding(0, 0, 0, bottomPadding + fabHeight);
    }

    @Override
    public void setTopBar(TopBarView topBar, ActionCallback callback, String title) {
        topBar.setTitle(title);
        topBar.setButtonsVisibility(true, false);
        topBar.setClickListener(v -> callback.call());
        topBar.refresh();
    }

    @Override
    public void setupOrdersAdapter(Function1<? super Integer, Unit> callback) {
        // The callback gets the adapter position, an index into getCurrentOrders.
        ordersAdapter.setOnItemClickListener(callback::invoke);
    }

    @Override
    public void setupBundlesAdapter(Function1<? super Integer, Unit> callback) {
        bundlesAdapter.setOnItemClickListener(callback::invoke);
    }

    @Override
    public void setActionButtonState(boolean visible) {
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Each order as its route and its state's title, as its order screen shows it. */
    @Override
    public void setOrdersAdapterContent(List<? extends Order> orders) {
        // A copy, so later changes to the caller's list do not shift which order a clicked
        // position names.
        this.orders = new ArrayList<>(orders);
        List<String[]> rows = new ArrayList<>();
        for (Order order : orders) {
            // A missing departure or arrival point becomes an empty title; for example a departure
            // titled Depot with no arrival gives "Depot → " with nothing after the arrow.
            String from = order.getDeparture() != null ? order.getDeparture().getTitle() : "";
            String to = order.getArrivalPoint() != null ? order.getArrivalPoint().getTitle() : "";
            rows.add(new String[]{from + " → " + to, order.getStatusTitle()});
        }
        ordersAdapter.setRows(rows);
    }

    @Override
    public void setBundlesAdapterContent(List<? extends OrderBundle> bundles) {
        this.bundles = new ArrayList<>(bundles);
        List<String[]> rows = new ArrayList<>();
        for (OrderBundle bundle : bundles) {
            // The first column is the numbered bundle label from resources, the second the state's
            // enum constant name, or empty when the bundle has no state.
            rows.add(new String[]{getContext().getString(R.string.current_orders_bundle_number, bundle.getNumber()),
                    bundle.getState() != null ? bundle.getState().name() : ""});
        }
        bundlesAdapter.setRows(rows);
    }

    @Override
    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    @Override
    public void showContent() {
        emptyView.setVisibility(GONE);
        list.setVisibility(VISIBLE);
    }

    /**
     * force also hides the list; without it the list keeps its visibility, so rows stay on screen
     * while the progress bar shows.
     */
    @Override
    public void setLoading(boolean force, boolean visible) {
        progress.setVisibility(visible ? VISIBLE : GONE);
        if (force) list.setVisibility(GONE);
    }

    @Override
    public List<OrderBundle> getCurrentBundles() {
        // Returns the stored copy itself, not a new one, so changes made by a caller alter what
        // click positions resolve to.
        return bundles;
    }

    @Override
    public List<Order> getCurrentOrders() {
        return orders;
    }

    @Override
    public void showEmpty() {
        list.setVisibility(GONE);
        emptyView.setVisibility(VISIBLE);
    }

    @Override
    public int getSelectedChip() {
        // TabLayout gives -1 when no filter is selected.
        return chips.getSelectedTabPosition();
    }

    /** Rows of a title and a subtitle; a tap reports the row's position. */
    private static class RowsAdapter extends BaseAdapter<RecyclerView.ViewHolder> {
        /**
         * Each entry is {title, state}; binding reads both indexes, so every array set here needs
         * at least two elements.
         */
        private List<String[]> rows = new ArrayList<>();

        void setRows(List<String[]> rows) {
            // The list is held, not copied; both set methods pass a freshly built list.
            this.rows = rows;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // An anonymous subclass because RecyclerView.ViewHolder is abstract; the rows need no
            // fields of their own.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_current_order, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(R.id.current_order_title)).setText(rows.get(position)[0]);
            ((TextView) holder.itemView.findViewById(R.id.current_order_state)).setText(rows.get(position)[1]);
            // Passes the bind-time position to BaseAdapter's click binding.
            bindItemClick(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
