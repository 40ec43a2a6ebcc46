/*
 * Drives the account deletion screen: initialize wires the confirmation field and the delete
 * button, start opens the keyboard, and delete calls the backend with the session id. The view and
 * the listener are used without null checks, so bindView and setListener must come before
 * initialize, start or a delete. A successful delete clears the session, resets the app component
 * and restarts the launcher activity; a failure is logged and shown as an error if a view is still
 * bound.
 */
package yi;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import javax.inject.Inject;

import analytics.AddressSource;
import base.ActionCallback;
import component.AppComponent;
import io.reactivex.disposables.Disposable;
import kotlin.Unit;
import logging.AppLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import session.SessionManager;

/**
 * Deletes the signed-in client's account (deleteAccount) once the user typed the confirmation
 * word; the app then forgets the sign-in and starts again from its launcher.
 */
public class AccountDeletePresenter {

    /** What the host does for the presenter: the loading state and the keyboard. */
    public interface KeyboardListener {
        void setLoadingState(boolean isLoading, boolean showFlap);

        void onHideKeyboard(View view);

        void onShowKeyboard(View view);
    }

    private final Context context;
    private final SessionManager session;
    private KeyboardListener listener;
    private AccountDeleteView view;
    private Disposable deleting;

    @Inject
    public AccountDeletePresenter(Context context, SessionManager session) {
        this.context = context;
        this.session = session;
    }

    /** Where the screen is logged as shown. */
    public AddressSource getScreenRouter() {
        return AddressSource.getInstance();
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void bindView(AccountDeleteView view) {
        this.view = view;
    }

    public void setupTopBar(TopBarView topBarView, ActionCallback callback) {
        view.setupTopBar(topBarView, callback);
    }

    public void initialize() {
        String word = context.getString(R.string.account_delete_word);
        view.bind(context.getString(R.string.account_delete_text, word), text -> {
            // The typed text is trimmed and compared ignoring case, so the word typed in other
            // letter case or with surrounding spaces enables the button, and any other text
            // disables it again.
            view.setDeleteEnabled(word.equalsIgnoreCase(text.trim()));
            return Unit.INSTANCE;
        }, this::delete);
        // The button starts off for the empty field.
        view.setDeleteEnabled(false);
    }

    public void start() {
        listener.setLoadingState(false, false);
        listener.onShowKeyboard(view.getEditView());
    }

    public void unbindView() {
        // Disposing drops a pending result, so neither handler runs for a screen that is gone.
        if (deleting != null) deleting.dispose();
        view = null;
    }

    private Unit delete() {
        listener.onHideKeyboard(view.getEditView());
        listener.setLoadingState(true, true);
        deleting = TaxophoneApi.data(TaxophoneApi.service().deleteAccount(TaxophoneApi.url("deleteAccount"), session.getSessionId()))
                .subscribe(data -> {
                    session.setSessionId(null);
                    AppComponent.getInstance().reset();
                    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    // CLEAR_TASK together with NEW_TASK drops the app's current task and starts
                    // the launcher activity in a fresh one, so no screen of the deleted account
                    // stays on the back stack.
                    launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(launcher);
                }, error -> {
                    AppLogger.getInstance().logException(error);
                    listener.setLoadingState(false, false);
                    if (view != null) view.showError(context.getString(R.string.account_delete_error));
                });
        return Unit.INSTANCE;
    }
}
