/*
 * Fetches the company's tariffs string once per loadTariffs call and hands it to the view, either
 * as HTML with this presenter's web clients or as plain text. Every failure, whether loading or
 * opening a link, reaches the host through action with a string resource id.
 */
package tariffs;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

import html.HtmlUtils;
import analytics.AddressSource;
import io.reactivex.disposables.Disposable;
import logging.AppLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;

/**
 * Loads the taxi company's tariffs (getTaxiInfo: "tariffs") and shows them: markup as a web page
 * whose links open outside the app, plain text with its links made clickable.
 */
public class TariffsPresenter {

    /** What the host does for the presenter: shows a message, given by its string id. */
    public interface Action {
        /**
         * Called with string resource ids from the load-error and link-error paths.
         */
        void applyTopInset(int topInset);
    }

    private final Context context;
    private final SessionManager session;
    private TariffsViewContract view;
    private Action action;
    private WebChromeClient chrome;
    private WebViewClient client;
    private Disposable loading;

    @Inject
    public TariffsPresenter(Context context, SessionManager session) {
        this.context = context;
        this.session = session;
    }

    /** Where the screen is logged as shown. */
    public AddressSource getRouter() {
        return AddressSource.getInstance();
    }

    public void attachView(TariffsViewContract view) {
        this.view = view;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Must run before a markup response arrives, or loadHtml gets null clients.
     */
    public void initialize() {
        chrome = new WebChromeClient();
        client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Every link tapped in the page goes to HtmlUtils.openLink, and returning true
                // stops the WebView from loading it itself.
                HtmlUtils.openLink(context, request.getUrl().toString(), TariffsPresenter.this::onLinkFailed);
                return true;
            }
        };
    }

    public void loadTariffs() {
        // Needs a company on the session, whose id is sent as a string.
        loading = TaxophoneApi.data(TaxophoneApi.service().getTaxiInfo(TaxophoneApi.url("getTaxiInfo"),
                        String.valueOf(session.getCompany().getId())))
                .subscribe(data -> {
                    // A missing key gives "", which has no "<" and so goes to the text path.
                    String tariffs = data.has("tariffs") ? data.get("tariffs").getAsString() : "";
                    // Any "<" counts as markup: "<p>Base</p>" is loaded as HTML, while "Base fare
                    // 100" is shown as text.
                    if (tariffs.contains("<")) {
                        view.loadHtml(tariffs, chrome, client);
                    } else {
                        view.showTextContent(tariffs, this::onLinkFailed);
                    }
                }, error -> {
                    AppLogger.getInstance().logException(error);
                    // Nothing is shown if no action has been set; the error is still logged.
                    if (action != null) action.applyTopInset(R.string.tariffs_load_error);
                });
    }

    public void detachView() {
        // Disposing stops a late response from reaching the view after it is cleared.
        if (loading != null) loading.dispose();
        view = null;
    }

    private void onLinkFailed() {
        if (action != null) action.applyTopInset(R.string.tariffs_link_error);
    }
}
