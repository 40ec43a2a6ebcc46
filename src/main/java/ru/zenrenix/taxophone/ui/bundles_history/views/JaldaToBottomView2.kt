package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.widget.Button
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

/**
 * The bundle detail's bottom bar: its back button, which leaves the bundle or, over the list of
 * its attributes, goes back to it.
 */
class JaldaToBottomView2(context: Context) : BaseView(context) {

    interface Listener {
        fun onBackClick()
        fun onLayoutReset()
    }

    enum class DisplayType { ATTRS, HISTORY }

    private val backButton = Button(context).apply { id = R.id.bundle_bottom_back }
    private var listener: Listener? = null
    private var displayType = DisplayType.HISTORY

    init {
        addView(backButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        backButton.setOnClickListener { listener?.onBackClick() }
        onLayoutReset()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setDisplayType(displayType: DisplayType) {
        this.displayType = displayType
    }

    /** Shows the button for the display type and tells the listener. */
    override fun onLayoutReset() {
        backButton.setText(if (displayType == DisplayType.ATTRS) R.string.bundle_detail_back_to_bundle else R.string.bundle_detail_back)
        listener?.onLayoutReset()
    }
}
