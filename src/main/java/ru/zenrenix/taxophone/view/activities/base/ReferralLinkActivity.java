/*
 * Applies the addresses and level held by ReferralManager to the order and session, and tells the
 * user why a referral link could not be used. checkReferralStatus maps the manager's status string
 * to a warning dialog built by showReferralWarning. It returns true only when the status is
 * REF_OKAY or unrecognised. It returns false when the app was not opened from a link or when a
 * warning was shown.
 */
package ru.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

import addresses.RideStatus;
import dialogs.AlertDialogs.AlertDialogBuilder;
import ordering.OrderManager;
import referral.ReferralManager;
import session.UserSession;
import app.promo.LocationState;

public class ReferralLinkActivity extends AppCompatActivity {
    protected void processPendingReferral() {
        LocationState locationState = ReferralManager.getInstance().getLocationState();
        RideStatus pick = locationState.getPrimaryPoint();
        // A valid primary point becomes both the departure and the arrival, and is then cleared so
        // a later call does not apply it again.
        if (pick != null && pick.isValid()) {
            OrderManager.getInstance().setDepartureAddress(pick);
            OrderManager.getInstance().setArrivalAddress(pick);
            locationState.setPrimaryPoint(null);
        }

        RideStatus arr = locationState.getSecondaryPoint();
        if (arr != null && arr.isValid()) {
            // A valid secondary point goes into address slot 1 and is cleared the same way.
            OrderManager.getInstance().setAddress(1, arr);
            locationState.setSecondaryPoint(null);
        }

        // The level is copied on every call, even when neither point was valid.
        UserSession.getInstance().setLevel(locationState.getLevel());
    }

    protected void showReferralWarning(String warningText) {
        AlertDialogBuilder alertDialog = new AlertDialogBuilder(this);
        alertDialog.setTitle(android.R.string.dialog_alert_title);
        alertDialog.setMessage(warningText);
        // The OK button has no action and only closes the dialog.
        alertDialog.setPositiveButton(R.string.app_ok, null);

        // Only the need-auth text gets a second button that opens the auth screen. The match is on
        // the whole string, so the caller must pass exactly that resource's text.
        if (warningText.equals(getString(R.string.activity_referral_link_warning_need_auth))) {
            alertDialog.setNegativeButton(R.string.activity_referral_link_warning_need_auth_btn, () -> {
                openAuthScreen();
            });
        }

        alertDialog.setCancelable(true);
        alertDialog.show(null);
    }

    private void openAuthScreen() {
        AuthActivity.start(this);
    }

    protected boolean checkReferralStatus() {
        // Проверяем состояние обработки реферальной ссылки
        String strStatus = ReferralManager.getInstance().getReferralStatus();
        int intStatus;
        // Status strings are first mapped to codes. Any other string becomes -1, which falls to
        // the default branch below and returns true, just like REF_OKAY.
        switch (strStatus) {
            case "REF_NOT_OPENED_FROM_LINK":
                intStatus = 0;
                break;
            case "REF_WRONG_VTM":
                intStatus = 1;
                break;
            case "REF_NOT_AUTH":
                intStatus = 2;
                break;
            case "REF_ALREADY_USED":
                intStatus = 3;
                break;
            case "REF_OKAY":
                intStatus = 4;
                break;
            default:
                intStatus = -1;
                break;
        }

        String warningText = null;

        switch (intStatus) {
            case 0:
                return false;

            case 1:
                // For REF_WRONG_VTM the text comes from the manager rather than from a string
                // resource.
                warningText = ReferralManager.getInstance().getWrongVtmMessage(this);
                break;

            case 2: // Оповещение о том, что нет авторизации
                warningText = getString(R.string.activity_referral_link_warning_need_auth);
                break;

            case 3: // Оповещение о том, что ссылка уже использована
                String message = ReferralManager.getInstance().getAlreadyUsedMessage();
                // The manager's message is the format argument of the already-used text.
                warningText = getString(R.string.activity_referral_link_warning_already_used, message);
                break;

            default:
                return true;
        }

        // Every warning branch ends here, and the method then returns false.
        showReferralWarning(warningText);

        return false;
    }
}
