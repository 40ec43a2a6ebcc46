package policy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import javax.inject.Inject;

import analytics.AddressSource;
import base.ActionCallback;
import kotlin.Unit;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import screens.ScreenNames;

/**
 * Shows the app's privacy policy. In UPDATED mode the policy must be accepted: back is blocked
 * and accepting hands the user on to the main screen.
 */
public class PolicyPresenter {

    /** What the host does for the presenter. */
    public interface PresenterCallback {
        void openMainAndFinish();
    }

    private final Context context;
    private PolicyMode mode = PolicyMode.CURRENT;
    private PresenterCallback callback;
    private PolicyView view;
    private Spanned policy;

    @Inject
    public PolicyPresenter(Context context) {
        this.context = context;
    }

    public void setMode(PolicyMode mode) {
        this.mode = mode;
    }

    public void setCallback(PresenterCallback callback) {
        this.callback = callback;
    }

    public void bindView(PolicyView view) {
        this.view = view;
    }

    /** Only a policy being read has a back button. */
    public void setupTopBar(TopBarView topBarView, ActionCallback clickListener) {
        view.setupTopBar(topBarView, clickListener, context.getString(R.string.privacy_policy_title), canGoBack());
    }

    public void prepare() {
        policy = Html.fromHtml(context.getString(R.string.privacy_policy_text), Html.FROM_HTML_MODE_LEGACY);
    }

    public void start() {
        if (mode == PolicyMode.UPDATED) {
            view.showPolicy(policy, this::accept);
        } else {
            view.showPlainText(policy);
        }
    }

    public void onScreenShown(Activity activity, Class<?> screenClass) {
        AddressSource.getInstance().setCurrentScreen(activity, ScreenNames.PRIVACY_POLICY, screenClass, new Bundle());
    }

    public boolean canGoBack() {
        return mode != PolicyMode.UPDATED;
    }

    public void destroy() {
        view = null;
        callback = null;
    }

    private Unit accept() {
        if (callback != null) callback.openMainAndFinish();
        return Unit.INSTANCE;
    }
}
