package app.cardinput

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

/**
 * The card gate's own page, where the bank authorises a card (3-D Secure): it shows the page and
 * tells the listener when the page leads back to the app (the app's return link).
 */
class GestureHandler(context: Context) : BaseView(context) {

    interface Listener {
        fun onAuthorizationFinished(url: String)
    }

    var listener: Listener? = null

    private var url: String? = null
    private val webView = WebView(context)

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url.toString()
                if (!target.startsWith(context.getString(R.string.sber_deeplink))) return false
                listener?.onAuthorizationFinished(target)
                return true
            }
        }
    }

    fun setUrlString(url: String?) {
        this.url = url
    }

    /** Loads the page given last, when there is one. */
    fun onCreateContent() {
        url?.let { webView.loadUrl(it) }
    }
}
