/*
 * A list row that shows one contact channel as an icon with a title and reports taps on the whole
 * row. Construction inflates the row layout into this view and wires the root's click to the
 * optional listener. Callers set feedbackType and then call updateView, which picks the drawable
 * and string for that type. Every child lookup goes through findCachedViewById, which shares one
 * id-keyed map, so each child is searched for only once.
 */
package ru.zenrenix.taxophone.ui.feedbacks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.constraintlayout.widget.ConstraintLayout
import feedback.FeedbackType
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

class FeedbackItemView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {
    /**
     * Setting this does not redraw the row; call updateView afterwards. The default NONE
     * shows an empty icon and title.
     */
    var feedbackType = FeedbackType.NONE

    /**
     * onRootClicked reads this on every tap, so it can be set or replaced at any time; while it is
     * null, taps do nothing.
     */
    var listener: ItemClickListener? = null

    /**
     * Keyed by view id; only views that were found are stored, so an id that is missing from the
     * layout is searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View?>()

    init {
        // Runs during construction, so the layout's children exist before any updateView or
        // findCachedViewById call.
        initView()
    }

    private fun initView() {
        // Passing true attaches the inflated layout as a child of this view, which is what lets
        // findViewById on this view reach feedback_root and the item views.
        LayoutInflater.from(context).inflate(R.layout.feedback_item_view, this, true)
        bindClickListener()
    }

    private fun bindClickListener() {
        // The !! throws at construction if the inflated layout has no feedback_root.
        findCachedViewById<ConstraintLayout>(R.id.feedback_root)!!.setOnClickListener { onRootClicked() }
    }

    private fun onRootClicked() {
        listener?.onItemClicked()
    }

    /**
     * Each branch sets both the icon and the title, so switching a reused row from one type to
     * another leaves nothing behind from the old type; for example, PHONE sets ic_feedback_phone
     * with feedback_view_call.
     */
    override fun updateView() {
        when (feedbackType) {
            FeedbackType.PHONE -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_phone)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_call)
            }
            FeedbackType.MAIL -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_mail)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_mail)
            }
            FeedbackType.WHATSAPP -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_whatsapp)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_whatsapp)
            }
            FeedbackType.VIBER -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_viber)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_viber)
            }
            FeedbackType.VK -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_vk)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_vk)
            }
            FeedbackType.TELEGRAM -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_telegram)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_telegram)
            }
            FeedbackType.OK -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_ok)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_ok)
            }
            FeedbackType.INSTAGRAM -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_instagram)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_instagram)
            }
            FeedbackType.FACEBOOK -> {
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageResource(R.drawable.ic_feedback_facebook)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text =
                    context.getText(R.string.feedback_view_facebook)
            }
            FeedbackType.NONE -> {
                // A null drawable and null text clear whatever an earlier type had set.
                findCachedViewById<ImageView>(R.id.feedback_item_icon)!!.setImageDrawable(null)
                findCachedViewById<TextView>(R.id.feedback_item_title)!!.text = null
            }
        }
    }

    // Finds a view by id and keeps it for later lookups
    fun <T : View?> findCachedViewById(@IdRes id: Int): T? {
        // The cast is unchecked because T is erased, so a mismatch between T and the real view
        // class only fails where the caller uses the result.
        var result = viewCache[id] as T
        if (result == null) {
            // On a cache miss, this falls back to the normal hierarchy search.
            result = findViewById(id)
            if (result != null) {
                viewCache[id] = result
            }
        }
        return result
    }

    interface ItemClickListener {
        fun onItemClicked()
    }
}
