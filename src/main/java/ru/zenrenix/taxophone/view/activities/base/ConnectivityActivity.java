/*
 * Tracks whether the device is online and lets a screen react to changes.
 * registerConnectivityReceiver registers a receiver for connectivity broadcasts and subscribes to
 * ApplicationStateManager's network-state stream. Each distinct state is delivered on the main
 * thread to onConnectionChanged, which records it and calls the onNetworkLost or onNetworkRestored
 * hook that subclasses override. isNetworkAvailable combines that recorded state with a live query
 * of ConnectivityManager. Calls to registerConnectivityReceiver and unregisterConnectivityReceiver
 * are meant to come in pairs. An indefinite Snackbar shows the no-connection state until it is
 * hidden.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;

import appstate.ApplicationStateManager;

import logging.AppLogger;

import network.ConnectivityReceiver;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

public class ConnectivityActivity extends InitialRedirectActivity {

    /**
     * Non-null exactly while the receiver is registered, so it also acts as the guard in both
     * registerConnectivityReceiver and unregisterConnectivityReceiver.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Created only in subscribeConnectivity and disposed in unregisterConnectivityReceiver.
     */
    private io.reactivex.disposables.Disposable connectivitySubscription;

    /**
     * The last state pushed by the stream. It starts true, so until the first event arrives
     * isNetworkAvailable depends on the live scan alone.
     */
    private boolean connectionMonitoring = true;
    private Snackbar noConnectionView;

    /**
     * Scans every network ConnectivityManager reports and returns true if any network whose type
     * name is WIFI or MOBILE (case ignored) is connected. Networks of any other type do not count.
     */
    private boolean hasNetworkConnection() {
        boolean ethernetConnected = false, wifiConnected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    wifiConnected = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    ethernetConnected = true;
                }
            }
        }
        return ethernetConnected || wifiConnected;
    }

    /**
     * Because the stream passes through distinctUntilChanged, a hook fires once for the first
     * value and after that only when the value flips.
     */
    private void onConnectionChanged(Boolean isConnected) throws Exception {
        connectionMonitoring = isConnected;
        if (isConnected) {
            onNetworkRestored();
        }
        else {
            onNetworkLost();
        }
    }

    /**
     * The stream's error handler only logs. In RxJava an error ends the subscription, so no more
     * hook calls follow until a new subscribe.
     */
    private static void logError(Throwable throwable) throws Exception {
        AppLogger.getInstance().error(throwable);
    }

    /**
     * The stream is subscribed on a new thread and observed on the main thread, so the hooks may
     * touch views.
     */
    private void subscribeConnectivity() {
        connectivitySubscription = ApplicationStateManager.getInstance().observeNetworkState()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe(this::onConnectionChanged,
            ConnectivityActivity::logError);
    }

    /**
     * Builds a task-restart intent from the package's launcher intent, starts it and ends the
     * process. If there is no package manager or launch intent, nothing happens.
     */
    @Override
    protected void restartApp() {
        PackageManager pm = getApplicationContext().getPackageManager();
        if (pm != null) {
            Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
            if (mStartActivity != null) {
                final Intent intent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
                this.startActivity(intent);
                // The process ends right after the launch is requested, so no code after this line
                // runs.
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * Both checks must agree. For example, if the stream last reported false, this returns false
     * even while Wi-Fi is connected.
     */
    public boolean isNetworkAvailable() {
        return connectionMonitoring && hasNetworkConnection();
    }

    /** Tells the screen the network state as it is now (onNetworkRestored or onNetworkLost). */
    protected void checkNetworkState() {
        if (isNetworkAvailable()) {
            onNetworkRestored();
        } else {
            onNetworkLost();
        }
    }

    /** A request is tried again after a failure to reach the server, not after its refusal. */
    public boolean isRetryAllowed(Throwable error) {
        // For example, a plain IOException from a timeout allows a retry. An ApiException is
        // excluded even when it is also an IOException, and any non-IO error returns false.
        return error instanceof IOException && !(error instanceof TaxophoneApi.ApiException);
    }

    /**
     * True while the bar is on screen or still waiting in the Snackbar queue.
     */
    protected boolean isNoConnectionViewShown() {
        return noConnectionView != null && noConnectionView.isShownOrQueued();
    }

    /** The no-connection bar over the screen, until hideNoConnectionView. */
    protected void showNoConnectionView() {
        // Anchored on the content root so the bar spans the whole screen. Each call builds a new
        // bar and keeps only the latest in the field, which is the one hideNoConnectionView
        // dismisses.
        noConnectionView = Snackbar.make(findViewById(android.R.id.content), R.string.no_internet_connection,
                Snackbar.LENGTH_INDEFINITE);
        noConnectionView.show();
    }

    protected void hideNoConnectionView() {
        if (noConnectionView != null) {
            noConnectionView.dismiss();
            // Clearing the field makes isNoConnectionViewShown return false at once, even before
            // the dismiss animation ends.
            noConnectionView = null;
        }
    }

    /** Loads the app again from the launcher once a network is there; without one nothing changes. */
    protected void retryConnection() {
        // When a network is available, the app restarts through InitialActivity, and finish()
        // removes this screen from the back stack.
        if (isNetworkAvailable()) {
            InitialActivity.start(this);
            finish();
        }
    }

    /**
     * Empty hook. It is called from onConnectionChanged and checkNetworkState when the network is
     * down.
     */
    protected void onNetworkLost() {

    }

    /**
     * Registers for CONNECTIVITY_CHANGE broadcasts and starts the state subscription. The null
     * check makes a repeated call a no-op until unregisterConnectivityReceiver runs.
     */
    protected void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();

            IntentFilter connectionFilter = new IntentFilter();
            connectionFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, connectionFilter);
            // This is the only place the network-state subscription starts, so the hooks only fire
            // after this method is called.
            subscribeConnectivity();
        }
    }

    protected void onNetworkRestored() {

    }

    /**
     * Safe to call when nothing is registered: each part is skipped if its field is null.
     */
    protected void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }

        if (connectivitySubscription != null) {
            // Disposing stops any further onNetworkLost or onNetworkRestored calls from the
            // stream.
            connectivitySubscription.dispose();
        }
    }
}
