/*
 * Shared base for the app's screens that shows its alert dialogs for startup refusals, payment and
 * auth failures, network errors and support contact, and holds the logout, exit and countdown
 * logic. Dialogs are built either with AlertDialogBuilder or as DialogFragments shown under fixed
 * tags through the support fragment manager. Dialogs passed to queueDialog wait in
 * pendingFragments until the next onResume adds them. Two flags keep the payment-failure and
 * wrong-auth dialogs from stacking. timerDisposable holds the countdown subscription, which is
 * disposed on its final tick or in onDestroy. Several exit paths end the process with
 * Runtime.exit(0) after finishing the task.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import dialogs.AlertDialogs.AlertDialogBuilder;
import dialogs.AlertDialogs.DialogDismisser;

import app.order.OrderDataCache;

import company.Company;

import component.AppComponent;

import dialogs.AttributeValueErrorDialog;
import dialogs.BlackListDialog;
import dialogs.CountdownDialog;
import dialogs.ExitDialog;
import dialogs.InsufficientFundsDialog;
import dialogs.OrderCostChangedDialog;

import errors.WrongAuthException;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import launchers.ContactLauncher;
import helpers.UrlOpener;

import ordering.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.view.activities.ExitActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import session.SessionManager;

import settings.AppSettings;

import vtm.CallSupport;
import vtm.SelectVtmView;
import vtm.VtmChangeCallback;

public class BaseActivity extends ViewContainerActivity implements BlackListDialog.Listener {
    /**
     * Countdown subscription from startCountdown; it is set back to null once disposed, so a later
     * tick or onDestroy sees that it is gone.
     */
    protected io.reactivex.disposables.Disposable timerDisposable;
    /**
     * Set while the payment-failure dialog is up; it is cleared 750 ms after a dismissal, or at
     * once by dismissPaymentFailureDialog.
     */
    private boolean paymentFailureDialogShown;
    /**
     * Private and only ever set to true in this class, so the wrong-auth dialog appears at most
     * once per activity instance.
     */
    private boolean wrongAuthDialogShown;

    /**
     * Очереди диалогов сообщений
     */
    private final ArrayList<DialogFragment> pendingFragments = new ArrayList<>();

    /**
     * Not cancelable and has a single button, which calls onDeprecatedVersionDismissed; that is a
     * no-op here, so subclasses override it to react.
     */
    protected void showDeprecatedVersionDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_confirmation_title)
                .setMessage(R.string.deprecated_version_dialog_message)
                .setNegativeButton(R.string.deprecated_version_dialog_negative_btn, this::onDeprecatedVersionDismissed)
                .setCancelable(false)
                .show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * The backend refused the app (AppSettings' customization status): the dialog of that refusal
     * on this screen; any other failure shows that the app can't start.
     */
    protected void showCustomizationError(Context context) {
        switch (AppSettings.getInstance().getCustomizationStatus()) {
            case Deprecated:
                showDeprecatedVersionDialog();
                break;
            case NotRegistered:
                showNotRegisteredDialog();
                break;
            case Blocked:
                showBlackListDialog();
                break;
            default:
                showStartNotAllowedDialog();
        }
    }

    public void onDeprecatedVersionDismissed() {
        // Do nothing
    }

    /** The device's clock is not set automatically: order times would be off; opens its settings. */
    protected void showAutoTimeDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.auto_time_dialog_msg)
                .setNegativeButton(R.string.auto_time_dialog_settings_btn,
                        () -> startActivity(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS)))
                .setPositiveButton(R.string.app_cancel, null)
                .setCancelable(false)
                .show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * A single OK button with no action; unlike the other alerts in this class, this one can be
     * cancelled.
     */
    protected void showCannotCancelOrderDialog() {
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.available_crews_status_unavailable_status)
                .setNegativeButton(R.string.app_ok, null)
                .setCancelable(true)
                .show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * This activity is passed as the dialog's listener.
     */
    protected void showBlackListDialog() {
        BlackListDialog dialog = new BlackListDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }

    protected void showAttributeValueErrorDialog(String attributeValue, boolean showRetry, boolean showContact, AttributeValueErrorDialog.Listener listener) {
        AttributeValueErrorDialog dialog = new AttributeValueErrorDialog();
        // A null or empty value leaves the dialog's attribute value unset rather than setting it
        // to an empty string.
        if (attributeValue != null && !attributeValue.isEmpty())
            dialog.setAttributeValue(attributeValue);
        dialog.setShowRetry(showRetry);
        dialog.setShowContact(showContact);
        dialog.setListener(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ATTRIBUTE_VALUE_ERROR_DIALOG_TAG");
    }

    protected void showInsufficientFundsDialog(boolean showRetry, boolean showContact, InsufficientFundsDialog.Listener listener) {
        InsufficientFundsDialog dialog = new InsufficientFundsDialog();
        dialog.setCancelable(false);
        dialog.setShowRetry(showRetry);
        dialog.setShowContact(showContact);
        // The phone is taken from OrderManager's client info and is null when no client info is
        // held.
        dialog.setPhone(getClientPhone());
        dialog.setListener(listener);
        dialog.show(getSupportFragmentManager(), "INSUFFICIENT_FUNDS_DIALOG_TAG");
    }

    protected void showPaymentFailureDialog() {
        // While the flag is set, a repeated call shows nothing, so several failures in a row
        // produce one dialog.
        if (paymentFailureDialogShown) return;
        paymentFailureDialogShown = true;

        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.finish_order_activity_payment_failure_title);
        builder.setMessage(R.string.no_internet_connection);
        // The call-and-exit button is added only when CallSupport reports that calling is
        // available; the positive button always exits the app.
        if (CallSupport.isCallAvailable())
            builder.setNegativeButton(R.string.call_and_exit_dialog_call_btn, this::callAndExit);
        builder.setPositiveButton(R.string.app_error_dialog_btn, this::exitApp);
        builder.setCancelable(false);
        builder.setOnDismissListener(this::schedulePaymentFailureReset);
        // The same string is passed to DialogDismisser in dismissPaymentFailureDialog, which uses
        // it to close this dialog.
        builder.show("5148abae-e89a-445e-8d32-ac6d2b1be4ea");
    }

    private void resetPaymentFailureFlag() {
        paymentFailureDialogShown = false;
    }

    private void schedulePaymentFailureReset() {
        // The Handler posts to the calling thread's looper; because of the 750 ms delay,
        // showPaymentFailureDialog calls that arrive just after the dismissal are still ignored.
        new Handler().postDelayed(this::resetPaymentFailureFlag, 750);
    }

    protected void dismissPaymentFailureDialog() {
        DialogDismisser.dismiss(getSupportFragmentManager(), "5148abae-e89a-445e-8d32-ac6d2b1be4ea");
        // The flag is cleared at once, unlike the delayed reset after a user dismissal, so the
        // dialog can be shown again immediately.
        paymentFailureDialogShown = false;
    }

    /**
     * The app may not start: its only button opens the exit screen, sets result 1 and finishes.
     */
    protected void showStartNotAllowedDialog() {
        new AlertDialogBuilder(BaseActivity.this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_mobile_app_not_allowed)
                .setNegativeButton(R.string.app_error_dialog_btn, this::closeAfterExitScreenOnError)
                .setCancelable(false)
                .show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * The negative button is wired to onNeutralButtonClick and the positive button to
     * onPositiveButtonClick; the call and city-offer buttons are added only when their data
     * exists.
     */
    public void showNetworkErrorDialog(SelectVtmView view) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.dialog_alert_title);
        builder.setMessage(R.string.dialog_network_error_msg);
        builder.setNegativeButton(R.string.dialog_network_error_neutral_btn, view::onNeutralButtonClick);

        // The call button needs a non-empty phone number in the order cache; TextUtils.isEmpty
        // treats null as empty.
        boolean isPhoneNumberFilled = !TextUtils.isEmpty(OrderDataCache.getInstance().getPhoneNumber());
        if (isPhoneNumberFilled)
            builder.setNeutralButton(R.string.call_and_exit_dialog_call_btn, view::onCallButtonClick);

        // The city offer appears when the session holds either regular or alternative cities.
        boolean hasCities = SessionManager.getInstance().hasCities() || SessionManager.getInstance().hasAlternativeCities();
        if (hasCities)
            builder.setExtraButton(R.string.dialog_city_offer_btn, view::onCityOfferButtonClick);
        builder.setPositiveButton(R.string.dialog_network_error_positive_btn, view::onPositiveButtonClick);
        builder.setCancelable(false);
        builder.show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * The city has no company to offer: the network-error dialog, its buttons answered by the
     * company screen (exit closes it, retry loads again, the city offer reopens the city choice)
     * and the call button dialling the office.
     */
    public void showNoCompaniesError(fl.SelectVtmView view) {
        // The view is put into its empty state before the dialog appears.
        view.onEmptyState();
        // showNetworkErrorDialog takes the vtm SelectVtmView type, so this adapter forwards each
        // button to the given view or opens the contact or city screen itself.
        showNetworkErrorDialog(new SelectVtmView() {
            @Override
            public void onNeutralButtonClick() {
                view.onClose();
            }

            @Override
            public void onCallButtonClick() {
                ContactLauncher.open(BaseActivity.this, OrderDataCache.getInstance().getPhoneNumber());
            }

            @Override
            public void onCityOfferButtonClick() {
                SelectCityActivity.start(BaseActivity.this);
                view.onClose();
            }

            @Override
            public void onPositiveButtonClick() {
                view.onRetry();
            }
        });
    }

    protected void showOrderCostChangedDialog(OrderCostChangedDialog.Listener listener) {
        DialogFragment dialog = new OrderCostChangedDialog(listener);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "ORDER_COST_CHANGED_DIALOG_TAG");
    }

    protected void showToast(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    protected void showExitDialog() {
        // Confirming in the exit dialog calls exitProcess, which ends the process with status 0.
        DialogFragment dialog = new ExitDialog(BaseActivity::exitProcess);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), ExitDialog.TAG);
    }

    protected void showWrongAuthDialog() {
        if (wrongAuthDialogShown) return;
        wrongAuthDialogShown = true;

        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.wrong_auth_dialog_msg)
                .setNegativeButton(R.string.error_dialog_service_temporarily_unavailable_msg, this::onBackPressed)
                .setCancelable(false)
                .show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * The subscription is kept in timerDisposable so the final tick and onDestroy can dispose it.
     * Each tick is handled on the main thread, where the dialog is updated and dismissed.
     */
    protected void startCountdown(DialogFragment dialog, Runnable runnable) {
        // interval emits 0 after 1 s, then 1, 2 and so on each second; the timer runs on the io
        // scheduler, and ticks are handled on the main thread; all work happens in map and
        // subscribe() takes no handlers.
        timerDisposable = io.reactivex.Flowable.interval(1000L, 1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .map(seconds -> tickCountdown(dialog, runnable, seconds))
                .subscribe();
    }

    /**
     * The session and the component are reset before InitialActivity starts, so the new start
     * begins from an empty session; this screen then finishes.
     */
    protected void logoutAndRestart() {
        SessionManager.getInstance().clear();
        AppComponent.getInstance().reset();
        InitialActivity.start(this);
        finish();
    }

    /** Leaves the screen; a screen that leaves in its own way overrides it. */
    protected void closeScreen() {
        finish();
    }

    /**
     * Returns false when the error was handled here (a WrongAuthException shows the wrong-auth
     * dialog) and true when the caller must handle it.
     */
    protected boolean shouldPropagateError(Throwable throwable) {
        if (throwable instanceof WrongAuthException) {
            showWrongAuthDialog();
            return false;
        }

        return true;
    }

    /**
     * Turns the interval's tick index into seconds left: index 0 gives 5, index 5 gives 0, and
     * index 6, emitted about 7 s after the start, gives -1, which ends the countdown.
     */
    private Long tickCountdown(DialogFragment dialog, Runnable runnable, Long remainingSeconds) throws Exception {
        int COUNTDOWN_TIME_SECONDS = 5;
        return handleCountdownTick(dialog, COUNTDOWN_TIME_SECONDS - remainingSeconds, runnable);
    }

    /**
     * Only a CountdownDialog is updated or dismissed; for any other dialog the tick just returns
     * the number.
     */
    private long handleCountdownTick(DialogFragment dialog, long remainingSeconds, Runnable runnable) {
        if (dialog instanceof CountdownDialog) {
            CountdownDialog countdown = (CountdownDialog) dialog;

            // At -1 the dialog is dismissed, the callback runs and the subscription is disposed;
            // updateSeconds below still receives -1.
            if (remainingSeconds == -1) {
                // getDialog is null when the fragment's dialog has not been created yet or has
                // already gone.
                if (dialog.getDialog() != null)
                    dialog.getDialog().dismiss();

                if (runnable != null)
                    runnable.run();

                if (timerDisposable != null) {
                    timerDisposable.dispose();
                    timerDisposable = null;
                }
            }

            countdown.updateSeconds(((int) remainingSeconds));
        }
        return remainingSeconds;
    }

    /**
     * A valid support email is preferred and is opened as a mailto: URL; otherwise the company's
     * support contact goes to ContactLauncher; when neither exists, nothing happens.
     */
    @Override
    public void onContactSupport() {
        Company company = SessionManager.getInstance().getCompany();
        if (hasSupportEmail()) {

            String supportEmail = OrderDataCache.getInstance().getSupportEmail(company);
            String email = String.format("mailto:%s", supportEmail);
            UrlOpener.open(BaseActivity.this, email);
        } else {
            String supportLink = OrderDataCache.getInstance().getSupportContact(company);
            if (supportLink != null)
                ContactLauncher.open(BaseActivity.this, supportLink);
        }
    }

    /**
     * Closes this screen.
     */
    @Override
    public void onClose() {
        finish();
    }

    /**
     * Returns false without a company in the session; otherwise the cache's isValidEmail decides.
     */
    private boolean hasSupportEmail() {
        Company company = SessionManager.getInstance().getCompany();
        if (company != null) {
            String supportEmail = OrderDataCache.getInstance().getSupportEmail(company);
            return OrderDataCache.getInstance().isValidEmail(supportEmail);
        }

        return false;
    }

    /**
     * Queued dialogs are not shown now; onResume adds them, so a caller can queue one while the
     * activity is paused or stopped.
     */
    public void queueDialog(DialogFragment frg) {
        pendingFragments.add(frg);
    }

    /**
     * The client is not registered: the only button opens the exit screen, sets result 1 and
     * finishes.
     */
    protected void showNotRegisteredDialog() {
        new AlertDialogBuilder(BaseActivity.this)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.activity_start_client_not_registered_error)
                .setNegativeButton(R.string.app_error_dialog_btn, this::closeAfterExitScreen)
                .setCancelable(false)
                .show(AlertDialogBuilder.defaultStyle());
    }

    /**
     * Returns null when OrderManager holds no client info.
     */
    private String getClientPhone() {
        OrderManager orderManager = OrderManager.getInstance();

        String phone = null;

        ClientInfo clientInfo = orderManager.getClientInfo();
        if (clientInfo != null)
            phone = clientInfo.getPhone();

        return phone;
    }

    private void closeAfterExitScreen() {
        startExitActivity();
        // Result code 1 is delivered to the activity that started this one, if any.
        setResult(1);
        finish();
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an ExitActivity already in the task is brought forward and the
     * activities above it are finished.
     */
    protected void startExitActivity() {
        Intent intent = new Intent(this, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Used by the start-not-allowed dialog; it runs the same steps as closeAfterExitScreen.
     */
    private void closeAfterExitScreenOnError() {
        startExitActivity();
        setResult(1);
        finish();
    }

    /**
     * Ends the process directly, without finishing any activity first.
     */
    private static void exitProcess() {
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onDestroy() {
        // Stops a countdown that is still running, so no tick reaches a destroyed screen.
        if (timerDisposable != null) {
            timerDisposable.dispose();
            timerDisposable = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingFragments != null) {

            // The queue is drained in insertion order because remove(0) takes the oldest; each
            // dialog is added without a tag, and commitAllowingStateLoss does not throw if the
            // fragment manager has already saved its state.
            while (!pendingFragments.isEmpty()) {
                DialogFragment frg = pendingFragments.remove(0);

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(frg, null)
                        .commitAllowingStateLoss();
            }

        }
    }

    /**
     * Finishes this task's activities, then every activity with the same affinity, then ends the
     * process with status 0.
     */
    public void exitApp() {
        finishAndRemoveTask();
        androidx.core.app.ActivityCompat.finishAffinity(this);
        Runtime.getRuntime().exit(0);
    }

    public void callAndExit() {
        // The order cache's phone number is used, or else the company's support contact; the
        // contact is opened only when one is non-empty, and the app exits in either case.
        String phoneNumber = OrderDataCache.getInstance().getPhoneNumber();
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            Company company = SessionManager.getInstance().getCompany();
            phoneNumber = OrderDataCache.getInstance().getSupportContact(company);
        }

        if (phoneNumber != null && !phoneNumber.isEmpty())
            ContactLauncher.open(this, phoneNumber);

        finishAndRemoveTask();
        androidx.core.app.ActivityCompat.finishAffinity(this);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Only the negative button runs onConfirm; cancel closes the dialog without a callback.
     */
    protected void showChangeVtmDialog(VtmChangeCallback vtmChangeCallback) {
        new AlertDialogBuilder(this)
                .setTitle(R.string.dialog_change_vtm_title)
                .setMessage(R.string.dialog_change_vtm_msg)
                .setNegativeButton(R.string.dialog_change_vtm_btn, vtmChangeCallback::onConfirm)
                .setPositiveButton(R.string.app_cancel, null)
                .setCancelable(false)
                .show(AlertDialogBuilder.defaultStyle());
    }

    protected void showCrewTypeChangedSnackbar(View view) {
        // A previous snackbar is dismissed first, so only one crew-type snackbar shows at a time.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        snackbar = Snackbar.make(view, R.string.crew_type_change_msg, Snackbar.LENGTH_LONG)
                .setAction(R.string.user_photo_select_dialog_negative, this::dismissSnackbar)
                .setDuration(8000)
                .setActionTextColor(getResources().getColor(R.color.accent))
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        if (transientBottomBar != null)
                            transientBottomBar.dismiss();
                    }
                });

        snackbar.show();
    }

    /**
     * The action handler ignores its view; it dismisses the snackbar and clears the field.
     */
    private void dismissSnackbar(View view) {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }
}
