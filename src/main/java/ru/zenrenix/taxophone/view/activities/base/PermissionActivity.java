/*
 * Asks for runtime permissions through RxPermissions and reports denials in a single styled
 * snackbar. The helper is created in onCreate, so the request methods need onCreate to have run
 * first. Each request method returns a stream, and those with a handler show a message for every
 * denied permission as its result passes through. The set asked for depends on the Android
 * version: location plus notifications from Android 13 (TIRAMISU) on, and location plus storage
 * before it. Messages go to rootLayout, which subclasses assign; while it is null, nothing is
 * shown.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import io.reactivex.Maybe;
import io.reactivex.Observable;

import ru.zenrenix.taxophone.R;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionActivity extends MenuActivity {
    private static final String FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String READ_CONTACTS = "android.permission.READ_CONTACTS";

    protected ConstraintLayout rootLayout;
    /**
     * Only one snackbar is shown at a time, because showSnackbar dismisses the previous one before
     * making the next.
     */
    protected Snackbar snackbar;
    private RxPermissions permissionHelper;

    /**
     * The action button only closes the snackbar that is showing.
     */
    private void onSnackbarActionClick(View view) {
        snackbar.dismiss();
    }

    protected void showSnackbarById(View rootView, @StringRes int messageId, boolean isLong) {
        // A zero id or a missing view shows nothing.
        if (messageId != 0 && rootView != null) {
            showSnackbar(rootView, getString(messageId), isLong);
        }
    }

    protected void showSnackbar(View rootView, String message, boolean isLong) {
        if (message == null || message.isEmpty() || rootView == null) {
            return;
        }

        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Kept in the field so that the next call or the action button can dismiss it.
        Snackbar current = snackbar = Snackbar.make(rootView, message, isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        if (isLong) {
            // Long messages stay for 4000 ms instead of the default long length; short ones keep
            // LENGTH_SHORT.
            current.setDuration(4_000);
        }

        // Меняем цвета сообщения
        current.setAction(R.string.app_error_dialog_btn, v -> onSnackbarActionClick(v));
        current.setActionTextColor(ContextCompat.getColor(this, R.color.accent));
        View sbView = current.getView();
        sbView.setBackgroundColor(Color.BLACK);
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        // Allows up to seven lines, so longer permission texts are not cut to the snackbar's
        // default.
        textView.setMaxLines(7);
        textView.setTextColor(Color.WHITE);

        current.show();
    }

    public void showMessage(String message) {
        if (rootLayout != null) {
            showSnackbar(rootLayout, message, false);
        }
    }

    protected Maybe<Permission> requestLocationPermissions() {
        // requestEach emits one result per permission, and each denied one shows a snackbar. If
        // both are denied, the coarse location message is the one left visible, because each new
        // snackbar dismisses the last. lastElement then yields only the final result, or nothing
        // if the stream ends empty.
        return permissionHelper
                .requestEach(FINE_LOCATION, COARSE_LOCATION)
                .doOnNext(this::handleLocationPermission)
                .lastElement();
    }

    /** The answers to the screen's permission requests, without the messages requestPermissions shows. */
    protected Observable<Permission> observePermissionResults() {
        // Makes the same requests as requestPermissions, for callers that give their own feedback.
        return requiredPermissions();
    }

    protected Observable<Permission> requestPermissions() {
        // Nothing is asked until the caller subscribes; each result then passes through
        // handlePermissionResult.
        return requiredPermissions().doOnNext(this::handlePermissionResult);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionHelper = new RxPermissions(this);
    }

    private void handleLocationPermission(Permission permission) throws Exception {
        if (
                permission.name.equals(FINE_LOCATION) || permission.name.equals(COARSE_LOCATION)
        ) {
            showLocationPermissionMessage(permission);
        }
    }

    private void handlePermissionResult(Permission permission) throws Exception {
        // The branches mirror requiredPermissions, so each version handles only what it asked for:
        // a notification result before Android 13, or a storage result from Android 13 on, is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                    permission.name.equals(FINE_LOCATION) || permission.name.equals(COARSE_LOCATION)
            ) {
                showLocationPermissionMessage(permission);
            } else if (permission.name.equals(POST_NOTIFICATIONS)) {
                showNotificationPermissionMessage(permission);
            }
        } else {
            if (
                    permission.name.equals(FINE_LOCATION) || permission.name.equals(COARSE_LOCATION)
            ) {
                showLocationPermissionMessage(permission);
            } else if (
                    permission.name.equals(WRITE_EXTERNAL_STORAGE) || permission.name.equals(READ_EXTERNAL_STORAGE)
            ) {
                showStoragePermissionMessage(permission);
            }
        }
    }

    private Observable<Permission> requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return permissionHelper.requestEach(
                    FINE_LOCATION,
                    COARSE_LOCATION,
                    POST_NOTIFICATIONS
            );
        } else {
            return permissionHelper.requestEach(
                    FINE_LOCATION,
                    COARSE_LOCATION,
                    WRITE_EXTERNAL_STORAGE,
                    READ_EXTERNAL_STORAGE
            );
        }

    }

    /**
     * Nothing is shown when the permission is granted. Otherwise its rationale flag chooses between the
     * "denied" text and the "never ask again" text, and the app name is the format argument.
     */
    protected void showLocationPermissionMessage(Permission permission) {
        if (permission.granted) return;

        if (permission.shouldShowRequestPermissionRationale) {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_location_denied,
                            getString(R.string.app_name)), true
            );
        } else {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_location_never_ask_again,
                            getString(R.string.app_name)), true
            );
        }
    }

    /**
     * Follows the same rule as the location messages, with the notification texts: nothing when
     * granted, the "denied" text when a rationale may be shown, and "never ask again" otherwise.
     */
    protected void showNotificationPermissionMessage(Permission permission) {
        if (permission.granted) return;

        if (permission.shouldShowRequestPermissionRationale) {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_notification_denied,
                            getString(R.string.app_name)), true
            );
        } else {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_notification_never_ask_again,
                            getString(R.string.app_name)), true
            );
        }
    }

    /**
     * Follows the same rule with the storage texts; it is reached only below Android 13.
     */
    protected void showStoragePermissionMessage(Permission permission) {
        if (permission.granted) return;

        if (permission.shouldShowRequestPermissionRationale) {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_storage_denied,
                            getString(R.string.app_name)), true
            );
        } else {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_storage_never_ask_again,
                            getString(R.string.app_name)), true
            );
        }
    }

    public Maybe<Boolean> requestContactsPermission() {
        // request combines the answer into one Boolean, true only when READ_CONTACTS is granted,
        // and lastElement turns it into a Maybe.
        return permissionHelper
                .request(READ_CONTACTS)
                .doOnNext(this::showContactsPermissionMessage)
                .lastElement();
    }

    private void showContactsPermissionMessage(boolean granted) {
        if (granted) return;

        // A Boolean carries no rationale flag, so it is read from ActivityCompat after the answer
        // arrives.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CONTACTS)) {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_contacts_denied,
                            getString(R.string.app_name)), true
            );
        } else {
            showSnackbar(rootLayout,
                    getString(R.string.activity_permissions_contacts_never_ask_again,
                            getString(R.string.app_name)), true
            );
        }
    }

    public void showMessageById(@StringRes int messageId) {
        // Nothing is shown while rootLayout is null.
        if (rootLayout != null) {
            showSnackbarById(rootLayout, messageId, false);
        }
    }
}
