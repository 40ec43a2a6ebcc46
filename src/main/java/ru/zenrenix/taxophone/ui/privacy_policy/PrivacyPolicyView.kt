/*
 * Shows the privacy policy inside a self-inflating custom view. Construction inflates the layout
 * into this view, binds the children, registers the scroll view and sets fixed texts for the
 * header and button. showPolicy shows content, header and accept button, wires the button to the
 * given handler and uses a large top margin. showPlainText shows only the content, hides the
 * header and button, drops the handler and uses no margin. setupTopBar applies white backgrounds,
 * a caller-given title and back-button visibility, and forwards top bar clicks to an
 * ActionCallback.
 */
package ru.zenrenix.taxophone.ui.privacy_policy

import android.content.Context
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife


import base.ActionCallback

import policy.PolicyView

import topbar.BackgroundType

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class PrivacyPolicyView(context: Context) : BaseView(context), PolicyView {

    @BindView(R.id.scrollView)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.policyHeader)
    lateinit var policyHeader: TextView

    @BindView(R.id.policyContent)
    lateinit var policyContent: TextView

    @BindView(R.id.acceptButton)
    lateinit var acceptButton: Button

    /**
     * The init block runs when the constructor runs, so the lateinit views are bound before any
     * show or setup method can be called on the instance.
     */
    init {
        initView()
    }

    override fun onViewReady() {
    }

    override fun showPolicy(content: Spanned, acceptHandler: () -> Unit) {
        policyContent.text = content
        // LinkMovementMethod makes clickable spans in the Spanned respond to taps and lets the
        // text move with them. Without it, links would render but do nothing.
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE

        acceptButton.visibility = View.VISIBLE
        policyHeader.visibility = View.VISIBLE
        // Setting a new listener replaces the old one, so only the handler from the latest
        // showPolicy call fires.
        acceptButton.setOnClickListener { onAcceptClick(acceptHandler, it) }
        updateContentMargin(largeSpacing = true)
    }

    override fun showPlainText(text: Spanned) {
        policyContent.text = text
        policyContent.movementMethod = LinkMovementMethod.getInstance()
        policyContent.visibility = View.VISIBLE

        acceptButton.visibility = View.GONE
        policyHeader.visibility = View.GONE
        // Clearing the listener means a hidden button keeps no handler from an earlier showPolicy
        // call.
        acceptButton.setOnClickListener(null)
        updateContentMargin(largeSpacing = false)
    }

    override fun setupTopBar(topBarView: TopBarView, clickListener: ActionCallback?, title: String, showBackButton: Boolean) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisible(showBackButton, false)
        topBarView.resetRightButton()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        // If clickListener is null, top bar clicks are ignored because of the ?. call.
        topBarView.setClickListener { onNavigationClick(clickListener, it) }
        topBarView.title = title
        topBarView.setUpLayout()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_privacy_policy_view, this, true)
        ButterKnife.bind(this)
        setScrollableView(scrollView)
        applyHeaderTexts()
    }

    private fun applyHeaderTexts() {
        policyHeader.text = context.getText(R.string.privacy_policy_changes_header)
        acceptButton.text = context.getText(R.string.privacy_policy_title)
    }

    /**
     * This reuses the content's existing layout params, so the parent must supply
     * MarginLayoutParams or the cast throws. getDimension returns pixels as a float, and toInt
     * truncates it, so 24.75f becomes 24. Reassigning the params and calling requestLayout makes
     * the new margin take effect.
     */
    private fun updateContentMargin(largeSpacing: Boolean) {
        val params = policyContent.layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = if (largeSpacing) context.resources.getDimension(R.dimen.large_margin).toInt() else 0
        params.topMargin = topMargin
        policyContent.layoutParams = params
        policyContent.requestLayout()
    }

    private fun onNavigationClick(clickListener: ActionCallback?, view: View) {
        clickListener?.call()
    }

    private fun onAcceptClick(acceptHandler: () -> Unit, view: View) {
        acceptHandler.invoke()
    }
}
