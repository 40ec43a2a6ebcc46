package tariffs;

import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import base.ActionCallback;
import ru.zenrenix.taxophone.view.activities.base.OrderActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The tariffs screen: the company's tariffs as a web page, or as text with its https links. */
public interface TariffsViewContract {

    void setupTopBar(TopBarView topBarView, ActionCallback callback);

    void loadHtml(String html, WebChromeClient chrome, WebViewClient webViewClient);

    /** worker runs when a link of the text can't be opened. */
    void showTextContent(String urlOrText, OrderActivity.Action worker);
}
