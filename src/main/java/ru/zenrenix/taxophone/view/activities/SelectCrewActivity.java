package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import ordering.OrderManager;
import ordermodels.Order;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The order while a car is looked for: placed here from the draft unless the client already has
 * an active order, then followed until a car takes it or it ends. The client may cancel it while it
 * can still be changed.
 */
public class SelectCrewActivity extends AppCompatActivity {
    private static final long REFRESH_SECONDS = 5;

    private static Runnable onCancelled;
    private static Runnable onFinished;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView titleView;
    private TextView subtitleView;
    private View progressView;
    private Button cancelButton;

    public static void start(Context context, Runnable onCancelled) {
        start(context, onCancelled, null);
    }

    /** onCancelled runs when the order is given up here, onFinished when the screen closes otherwise. */
    public static void start(Context context, Runnable onCancelled, Runnable onFinished) {
        SelectCrewActivity.onCancelled = onCancelled;
        SelectCrewActivity.onFinished = onFinished;
        context.startActivity(new Intent(context, SelectCrewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_crew);
        TopBarView topBar = findViewById(R.id.top_bar_view);
        topBar.setTitle(getString(R.string.select_crew_title));
        topBar.setShouldShowTitle(true);
        topBar.setClickListener(v -> close(onFinished));
        topBar.refresh();
        titleView = findViewById(R.id.select_crew_status_title);
        subtitleView = findViewById(R.id.select_crew_status_subtitle);
        progressView = findViewById(R.id.select_crew_progress);
        cancelButton = findViewById(R.id.select_crew_cancel_button);
        Order order = OrderManager.getInstance().getOrder();
        if (order != null && Order.getActiveStates().contains(order.getState())) {
            follow(order.getId());
        } else {
            createOrder();
        }
    }

    private void createOrder() {
        titleView.setText(R.string.select_crew_creating);
        cancelButton.setVisibility(View.GONE);
        disposables.add(OrderManager.getInstance().getOrderObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.isSuccess() && response.getOrderId() != null) {
                        follow(response.getOrderId());
                    } else {
                        fail(response.descr);
                    }
                }, error -> fail(error.getMessage())));
    }

    private void fail(String message) {
        progressView.setVisibility(View.GONE);
        titleView.setText(R.string.select_crew_order_failed);
        subtitleView.setText(message);
        cancelButton.setText(R.string.dialog_close_btn);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(v -> close(onCancelled));
    }

    private void follow(long orderId) {
        cancelButton.setText(R.string.select_crew_cancel_order_btn);
        cancelButton.setOnClickListener(v -> cancelOrder());
        disposables.add(Flowable.interval(0, REFRESH_SECONDS, TimeUnit.SECONDS)
                .onBackpressureDrop()
                .flatMapSingle(tick -> OrderManager.getInstance().fetchOrderStateById(orderId).subscribeOn(Schedulers.io()), false, 1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, AppLogger.getInstance()::error));
    }

    private void show(OrderForStateResponse state) {
        if (!Order.getActiveStates().contains(state.getState())) {
            close(onFinished);
            return;
        }
        titleView.setText(TextUtils.isEmpty(state.getStatusTitle()) ? getString(R.string.select_crew_searching) : state.getStatusTitle());
        subtitleView.setText(state.getStatusSubtitle());
        progressView.setVisibility(Order.getWaitingStates().contains(state.getState()) ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(Order.getEditableStates().contains(state.getState()) ? View.VISIBLE : View.GONE);
    }

    private void cancelOrder() {
        cancelButton.setEnabled(false);
        disposables.add(OrderManager.getInstance().cancelOrderAsync()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> close(onCancelled), error -> {
                    AppLogger.getInstance().error(error);
                    cancelButton.setEnabled(true);
                    Toast.makeText(this, R.string.select_crew_cancel_error, Toast.LENGTH_LONG).show();
                }));
    }

    /** Closes the screen and runs the callback the closing stands for; the other is dropped. */
    private void close(Runnable callback) {
        onCancelled = null;
        onFinished = null;
        finish();
        if (callback != null) callback.run();
    }

    @Override
    public void onBackPressed() {
        close(onFinished);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
