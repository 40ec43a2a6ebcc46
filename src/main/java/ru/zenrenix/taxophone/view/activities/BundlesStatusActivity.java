/*
 * Loads the client's special-transport bundles on an io thread and, when there are any, the orders
 * of the selected bundle. Back on the main thread it fills a header and adds one inflated row per
 * order. An empty bundle list gives an empty order list, and show then decides from the provider's
 * current bundle whether anything is shown. The load's subscription is kept so onDestroy can drop
 * it.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import app.crew.Crew;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import special_transport.JaldaToProvider;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The special-transport bundle the client follows (the selected one, else the first not finished):
 * its orders, their status and the car of each.
 */
public class BundlesStatusActivity extends AppCompatActivity {

    /** What the bundle's detail shows below its header. */
    public enum DisplayMode {
        NONE,
        ATTRS,
        STATE
    }

    private LinearLayout listView;
    private TextView headerView;
    /**
     * The load started in onCreate; disposing it in onDestroy keeps a late result away from the
     * views.
     */
    private Disposable loading;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_status);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.bundles_status_title));
        topBar.setShouldShowTitle(true);
        topBar.setClickListener(v -> finish());
        topBar.refresh();
        listView = findViewById(R.id.bundles_status_list);
        headerView = findViewById(R.id.bundles_status_header);
        JaldaToProvider provider = JaldaToProvider.getInstance();
        // The bundle list only decides the next step. An empty list gives an empty order list
        // without a second request; otherwise the details of the selected bundle id are loaded.
        loading = provider.loadOrderBundles()
                .flatMap(bundles -> bundles.isEmpty() ? Single.just(new ArrayList<JaldaToOrder>())
                        : provider.loadBundleDetails(provider.getSelectedBundleId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, error -> {
                    AppLogger.getInstance().error(error);
                    // A failed load leaves the list empty and puts the error text in the header.
                    headerView.setText(R.string.bundles_status_load_error);
                });
    }

    private void show(List<JaldaToOrder> orders) {
        OrderBundle bundle = JaldaToProvider.getInstance().getOrderBundle();
        // Without a current bundle nothing is listed, even when orders came back.
        if (bundle == null) {
            headerView.setText(R.string.bundles_status_empty);
            return;
        }
        // The header string takes the bundle's number and start time as its two arguments.
        headerView.setText(getString(R.string.bundles_status_header, bundle.getNumber(), bundle.getStartTime()));
        for (JaldaToOrder order : orders) {
            // Each row is inflated with the list as parent, so it gets the list's layout params
            // without being attached; addView attaches it. A row shows the formatted status and,
            // when the order has a crew, that crew's car label, else a no-crew text.
            View view = getLayoutInflater().inflate(R.layout.list_item_bundle_order, listView, false);
            ((TextView) view.findViewById(R.id.bundle_order_status)).setText(JaldaToOrder.formatStatus(order.getStatus()));
            ((TextView) view.findViewById(R.id.bundle_order_crew)).setText(order.getCrew() != null
                    ? new Crew(order.getCrew()).getCarLabel() : getString(R.string.bundles_status_no_crew));
            listView.addView(view);
        }
    }

    @Override
    protected void onDestroy() {
        loading.dispose();
        super.onDestroy();
    }
}
