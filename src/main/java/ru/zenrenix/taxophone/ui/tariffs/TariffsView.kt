package ru.zenrenix.taxophone.ui.tariffs

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import html.HtmlUtils
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.OrderActivity
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import tariffs.TariffsViewContract
import topbar.BackgroundType

@SuppressLint("SetJavaScriptEnabled")
class TariffsView(context: Context) : BaseView(context), TariffsViewContract {

  @BindView(R.id.tariffs_text_view)
  lateinit var tariffsTextView: TextView

  @BindView(R.id.tariffs_web_view)
  lateinit var tariffsWebView: WebView

  init {
    initView()
  }

  override fun onViewReady() {
  }

  private fun initView() {
    // The layout is inflated with attachToRoot false and then added explicitly. Binding comes
    // after addView because ButterKnife looks up the ids among this view's children.
    val contentView = LayoutInflater.from(context).inflate(R.layout.layout_tariffs_view, this, false)
    addView(contentView)

    ButterKnife.bind(this)
  }

  override fun setupTopBar(
      topBarView: TopBarView,
      callback: ActionCallback?
  ) {
    topBarView.setShouldShowTitle(true)
    topBarView.setButtonsVisibility(true, false)
    topBarView.resetButtons()
    topBarView.setBackgroundType(BackgroundType.WHITE)
    topBarView.setBackBackgroundType(BackgroundType.WHITE)
    // A null callback leaves the click handled but without effect.
    topBarView.setClickListener { callback?.call() }
    topBarView.setTitle(topBarView.context.getString(R.string.menu_item_tariffs))
    topBarView.refresh()
  }

  override fun loadHtml(html: String, chrome: WebChromeClient, webViewClient: WebViewClient) {
    tariffsWebView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      builtInZoomControls = true
      displayZoomControls = false
      useWideViewPort = true
      cacheMode = WebSettings.LOAD_NO_CACHE
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        safeBrowsingEnabled = false
      }
    }
    // An initial scale of 0 leaves the starting zoom to the WebView's default behaviour.
    tariffsWebView.setInitialScale(0)
    tariffsWebView.webChromeClient = chrome
    tariffsWebView.webViewClient = webViewClient
    // A null base URL makes the page load as about:blank. The markup goes through
    // HtmlUtils.prepareHtml first.
    tariffsWebView.loadDataWithBaseURL(
        null,
        HtmlUtils.prepareHtml(html),
        "text/html",
        "utf-8",
        null
    )
    tariffsWebView.visibility = View.VISIBLE
    tariffsTextView.visibility = View.GONE
  }

  override fun showTextContent(urlOrText: String?, worker: OrderActivity.Action) {
    tariffsTextView.highlightColor = ContextCompat.getColor(context, R.color.hyperlink_highlight_color)
    tariffsTextView.setText(buildLinkText(urlOrText, worker), TextView.BufferType.SPANNABLE)
    tariffsTextView.movementMethod = LinkMovementMethod.getInstance()
    tariffsWebView.visibility = View.GONE
  }

  private fun buildLinkText(urlOrText: String?, worker: OrderActivity.Action): SpannableString {
    // Null or empty input gives an empty span, which clears the text view.
    if (urlOrText.isNullOrEmpty()) return SpannableString("")
    val ss = SpannableString(urlOrText)
    // Every word starting with https:// becomes a clickable link
    val words = urlOrText.split("\\s".toRegex())
    for (word in words) {
      // Splitting on single whitespace characters turns consecutive spaces into empty strings, and
      // those are skipped here. A URL followed by punctuation keeps the punctuation as part of its
      // link.
      if (!word.startsWith("https://")) continue
      val clickableSpan = object : ClickableSpan() {
        override fun onClick(view: View) {
          // The captured token is opened with the application context and the worker passed in by
          // the caller.
          HtmlUtils.openLink(context.applicationContext, word, worker)
        }

        override fun updateDrawState(ds: TextPaint) {
          // Without a context the method returns before super, so the default link styling is
          // skipped as well as the colour.
          if (context == null) return
          super.updateDrawState(ds)
          ds.color = ContextCompat.getColor(context, R.color.hyperlink_color)
        }
      }
      val startIndex = urlOrText.indexOf(word)
      ss.setSpan(clickableSpan, startIndex, startIndex + word.trim().length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return ss
  }
}
