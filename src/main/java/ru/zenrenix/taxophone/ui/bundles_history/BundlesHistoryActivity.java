/*
 * Lists the client's past special-transport bundles and opens the details of a tapped one over the
 * list. onCreate loads the history and the work types together off the main thread, and show adds
 * one row per bundle with its number, start time and work-type name. A tap loads that bundle's
 * orders, records them in orderBundles and builds a detail view covering the screen until back or
 * another detail closes it. Every subscription is held in loading and disposed on destroy.
 */
package ru.zenrenix.taxophone.ui.bundles_history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import logging.AppLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.ui.bundles_history.views.BundlesHistoryDetailView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import special_transport.JaldaToProvider;

/**
 * The client's finished special-transport bundles, newest first; a tapped one opens its detail
 * (BundlesHistoryDetailView): its map, its orders' cars and its work.
 */
public class BundlesHistoryActivity extends AppCompatActivity {

    private final CompositeDisposable loading = new CompositeDisposable();
    /**
     * Keyed by OrderBundle, which is equal by id, so reopening a bundle replaces its orders; it
     * keeps every bundle opened so far and is handed whole to each detail view.
     */
    private final ConcurrentHashMap<OrderBundle, List<JaldaToOrder>> orderBundles = new ConcurrentHashMap<>();
    /**
     * Null while no detail is shown; onBackPressed and closeDetail rely on that.
     */
    private BundlesHistoryDetailView detailView;
    /**
     * Set inside the zip before show runs, so show and openDetail can look names up in it.
     */
    private List<WorkType> workTypes;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_status);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.side_menu_bundles));
        topBar.setShouldShowTitle(true);
        topBar.setClickListener(v -> finish());
        topBar.refresh();
        JaldaToProvider provider = JaldaToProvider.getInstance();
        // zip waits for both the history and the work types and fails when either fails, so an
        // error from either source sends the whole screen to onError.
        loading.add(Single.zip(provider.loadOrderBundlesHistory(), Single.fromCallable(provider::getWorkTypes), (bundles, types) -> {
                    workTypes = types;
                    return bundles;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, this::onError));
    }

    private void show(List<OrderBundle> bundles) {
        TextView header = findViewById(R.id.bundles_status_header);
        // An empty history shows the empty text in the header; otherwise the header is hidden.
        header.setText(bundles.isEmpty() ? getString(R.string.bundles_status_empty) : null);
        header.setVisibility(bundles.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout list = findViewById(R.id.bundles_status_list);
        for (OrderBundle bundle : bundles) {
            View row = getLayoutInflater().inflate(R.layout.list_item_bundle_order, list, false);
            ((TextView) row.findViewById(R.id.bundle_order_status)).setText(getString(R.string.bundles_status_header,
                    bundle.getNumber(), bundle.getStartTime()));
            // A work type id with no match leaves the row's crew text empty.
            WorkType type = workType(workTypes, bundle.getWorkTypeId());
            ((TextView) row.findViewById(R.id.bundle_order_crew)).setText(type != null ? type.getName() : null);
            row.setOnClickListener(v -> openDetail(bundle));
            list.addView(row);
        }
    }

    /** Loads the bundle's orders and shows its detail over the list. */
    private void openDetail(OrderBundle bundle) {
        // Each tap starts its own load; a later result replaces whatever detail is showing then.
        loading.add(JaldaToProvider.getInstance().loadBundleDetails(bundle.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(orders -> {
                    orderBundles.put(bundle, orders);
                    // The old detail is removed and its map released before a new one is built, so
                    // at most one detail is on screen.
                    closeDetail();
                    detailView = new BundlesHistoryDetailView(this);
                    detailView.setCurrentBundle(bundle);
                    detailView.setWorkTypes(workTypes);
                    detailView.setWorkType(workType(workTypes, bundle.getWorkTypeId()));
                    detailView.setOrderBundles(orderBundles);
                    detailView.setBackClickHandler(() -> {
                        closeDetail();
                        return Unit.INSTANCE;
                    });
                    // addContentView puts the detail on top of the list, filling the window,
                    // instead of replacing the content.
                    addContentView(detailView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    detailView.setOrders(orders);
                    detailView.showCrewInfo();
                    detailView.showStateMode();
                }, this::onError));
    }

    private static WorkType workType(List<WorkType> workTypes, int id) {
        for (WorkType type : workTypes) {
            if (type.getId() == id) return type;
        }
        return null;
    }

    private void closeDetail() {
        if (detailView != null) {
            ((ViewGroup) detailView.getParent()).removeView(detailView);
            // Detaching and releasing the map both happen here, so each way out of a detail frees
            // its map.
            detailView.releaseMap();
            detailView = null;
        }
    }

    private void onError(Throwable error) {
        // Load failures, for the list and for a bundle's orders alike, are logged and shown in the
        // header; rows already listed stay.
        AppLogger.getInstance().error(error);
        TextView header = findViewById(R.id.bundles_status_header);
        header.setText(R.string.bundles_status_load_error);
        header.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the detail while its animation state is not NONE; otherwise an open
        // detail is closed, and only with none open does the screen go back.
        if (detailView != null && detailView.getCurrentAnimationState() != BundlesHistoryDetailView.DisplayMode.NONE) {
            detailView.handleBack();
        } else if (detailView != null) {
            closeDetail();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing first stops a late load from adding a detail after the activity is torn down.
        loading.dispose();
        closeDetail();
        super.onDestroy();
    }
}
