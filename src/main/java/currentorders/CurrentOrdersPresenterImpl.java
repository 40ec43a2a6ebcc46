/*
 * Drives the current orders view. attachView wires both adapters and the tabs, and start, onStart
 * and resume each call loadData, which fetches the orders and bundles together on an io thread and
 * delivers them on the main thread. onLoaded fills both adapters at once, so switching tabs only
 * reruns showLists to choose between the empty state and the content. The selected tab is kept in
 * the tab field, so a showTab call made before attachView still takes effect. Every subscription
 * goes into one CompositeDisposable that is cleared on detach, pause and release, and results that
 * arrive with no view attached are dropped.
 */
package currentorders;

import android.content.Context;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import analytics.AddressSource;
import app.payment.PaymentManager;
import component.AppComponent;
import environment.Environment;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import ordering.OrderManager;
import ordermodels.Order;
import ordermodels.OrderStore;
import requirements.RequirementsProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderListRepository;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import session.UserSession;
import settings.Settings2;
import special_transport.JaldaToProvider;

/**
 * The client's current orders (the backend's states of the orders the app placed) and, in
 * special-transport mode, bundles, each on its tab. A tapped order opens the screen its state
 * calls for; a tapped bundle opens the bundles' status. The fields are set by
 * CurrentOrdersPresenterFields.
 */
public class CurrentOrdersPresenterImpl implements CurrentOrdersPresenter {
    /**
     * These fields are set from outside. Each getter returns the field of its type, whatever the
     * field's name; driver also decides whether bundles are loaded, dialogs fetches the orders,
     * and timer logs load failures.
     */
    AddressSource router;
    AppComponent settings;
    OrderListRepository logger;
    UserSession navigator;
    AppLogger timer;
    OrderManager dialogs;
    PaymentManager resources;
    RequirementsProvider repository;
    Settings2 driver;
    Environment orders;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private CurrentOrdersView view;
    private Listener listener;
    /**
     * The tab widget receives this value as the enum's ordinal, so the enum's order must match the
     * order of the tabs.
     */
    private CurrentOrdersTab tab = CurrentOrdersTab.ORDERS;

    public CurrentOrdersPresenterImpl(Context context) {
        this.context = context;
    }

    @Override
    public AddressSource getRouter() {
        return router;
    }

    @Override
    public UserSession getUserSession() {
        return navigator;
    }

    @Override
    public OrderManager getOrderManager() {
        return dialogs;
    }

    @Override
    public Settings2 getUserSettings() {
        return driver;
    }

    @Override
    public void attachListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void showTab(CurrentOrdersTab tab) {
        this.tab = tab;
        if (view != null) view.selectTab(tab.ordinal());
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.current_orders_title);
    }

    @Override
    public void attachView(CurrentOrdersView view) {
        this.view = view;
        view.setupOrdersAdapter(this::onOrderClicked);
        // Every bundle opens the same status screen, whatever its position; listener must be
        // attached before any tap, because it is used without a null check.
        view.setupBundlesAdapter(position -> {
            listener.openBundlesStatus();
            return kotlin.Unit.INSTANCE;
        });
        view.setupTabs(driver.isJaldaToMode(), new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selected) {
                // Maps the tab position back to the enum by index, the reverse of the ordinal
                // passed to selectTab.
                tab = CurrentOrdersTab.values()[selected.getPosition()];
                showLists();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab unselected) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab reselected) {
            }
        }, 0, 0);
        view.selectTab(tab.ordinal());
    }

    @Override
    public void detachView() {
        // clear, unlike dispose, leaves the container usable, so a later attachView and loadData
        // can add to it again.
        disposables.clear();
        view = null;
    }

    @Override
    public void start() {
        loadData();
    }

    @Override
    public void onStart() {
        loadData();
    }

    /** Fetches the orders' states, and the bundles in special-transport mode, then shows them. */
    @Override
    public void loadData() {
        if (view == null) return;
        view.setLoading(false, true);
        // The bundles are the keys of the map that loadOrderBundles emits; outside that mode an
        // empty list lets the zip complete all the same.
        Single<List<OrderBundle>> bundles = driver.isJaldaToMode()
                ? JaldaToProvider.getInstance().loadOrderBundles().map(map -> (List<OrderBundle>) new ArrayList<>(map.keySet()))
                : Single.just(new ArrayList<>());
        // Only the first emission of fetchOrdersRx is used, and a stream that ends without one
        // fails. The zip waits for both sources, and a failure of either goes to onLoadFailed;
        // index 0 of the array holds the orders and index 1 the bundles, as onLoaded reads them.
        disposables.add(Single.zip(dialogs.fetchOrdersRx().firstOrError(), bundles, (orderList, bundleList) -> new Object[]{orderList, bundleList})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLoaded, this::onLoadFailed));
    }

    @SuppressWarnings("unchecked")
    private void onLoaded(Object[] lists) {
        if (view == null) return;
        view.setOrdersAdapterContent((List<Order>) lists[0]);
        view.setBundlesAdapterContent((List<OrderBundle>) lists[1]);
        showLists();
    }

    private void onLoadFailed(Throwable error) {
        // The error is logged even when the view is gone; the message appears only if
        // listener.handleError returns true.
        timer.logException(error);
        if (view == null) return;
        view.hideProgress();
        if (listener.handleError(error)) view.showMessage(context.getString(R.string.current_orders_load_error));
    }

    private void showLists() {
        if (view == null) return;
        view.hideProgress();
        // Only the selected tab's list counts: with two orders and no bundles, any tab other than
        // ORDERS shows the empty state.
        boolean empty = tab == CurrentOrdersTab.ORDERS ? view.getCurrentOrders().isEmpty() : view.getCurrentBundles().isEmpty();
        if (empty) view.showEmpty(); else view.showContent();
    }

    /** A finished or unpaid order opens its completion, any other its crew's screen. */
    private kotlin.Unit onOrderClicked(Integer position) {
        List<Order> list = view.getCurrentOrders();
        // A position past the end of the list is ignored.
        if (position < list.size()) {
            Order order = list.get(position);
            // The order is selected in OrderStore before either screen opens.
            OrderStore.getInstance().select(order.getId(), order.getClientId(), order.getAddresses());
            // Completing and payment-pending states go to the finish screen; every other state
            // goes to crew selection.
            if (Order.getCompletingStates().contains(order.getState()) || Order.getPaymentPendingStates().contains(order.getState())) {
                listener.openFinishOrder();
            } else {
                listener.openSelectCrew();
            }
        }
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public void onPause() {
        // Pausing drops any load in flight and does not reload; resume, onStart and start each
        // load again.
        disposables.clear();
    }

    @Override
    public void pause() {
        onPause();
    }

    @Override
    public void resume() {
        loadData();
    }

    @Override
    public void release() {
        disposables.clear();
    }
}
