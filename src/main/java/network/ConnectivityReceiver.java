/*
 * Turns each connectivity broadcast into one online flag on the shared ApplicationStateManager.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import appstate.ApplicationStateManager;

/** Hands each connectivity change on to ApplicationStateManager. */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both leave info null, which counts
        // as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // An active network that is still connecting counts as offline.
        ApplicationStateManager.getInstance().setNetworkAvailable(info != null && info.isConnected());
    }
}
