/*
 * Builds the sharing screen's content view by inflating its own layout into itself, binding the
 * child views and setting the fixed texts and the tinted share-button icon once at construction.
 * The remaining methods implement the sharing view interface as setters. Four label/value rows
 * appear or vanish as a pair depending on whether their value is empty. The code text and the
 * share button forward clicks to supplied lambdas. A "more" link has its visibility and touch
 * handling set together. One hook gives the host's close icon its image and click action.
 */
package ru.zenrenix.taxophone.ui.sharing

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import sharing.SharingView as ISharingView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView

class SharingView(context: Context) : BaseView(context), ISharingView {

    @BindView(R.id.textTitle_Sharing)
    lateinit var titleTextView: TextView

    @BindView(R.id.textCode_Info)
    lateinit var codeHintTextView: TextView

    @BindView(R.id.sharing_screen_label_code_text)
    lateinit var codeTextView: TextView

    @BindView(R.id.textCode_Sharing)
    lateinit var sharingMoreTextView: TextView

    @BindView(R.id.labelLine1)
    lateinit var lineFirstLabelTextView: TextView

    @BindView(R.id.valueLine1)
    lateinit var lineFirstValueTextView: TextView

    @BindView(R.id.labelLine2)
    lateinit var lineSecondLabelTextView: TextView

    @BindView(R.id.valueLine2)
    lateinit var lineSecondValueTextView: TextView

    @BindView(R.id.labelLine3)
    lateinit var lineThirdLabelTextView: TextView

    @BindView(R.id.valueLine3)
    lateinit var lineThirdValueTextView: TextView

    @BindView(R.id.labelLine4)
    lateinit var lineFourLabelTextView: TextView

    @BindView(R.id.valueLine4)
    lateinit var lineFourValueTextView: TextView

    @BindView(R.id.btnShare)
    lateinit var shareButton: Button

    /**
     * This runs during construction, so the bound fields are filled before any interface method
     * can be called.
     */
    init {
        initView()
    }

    private fun initView() {
        // With attachToRoot true, this view becomes the parent of the inflated layout, so
        // ButterKnife.bind(this) can find the child ids inside it.
        LayoutInflater.from(context).inflate(R.layout.layout_sharing_view, this, true)
        ButterKnife.bind(this)

        bindTexts()
    }

    override fun setImage(closeImage: ImageView, actionCallback: ActionCallback?) {
        closeImage.setImageResource(R.drawable.ic_sharing_close)
        // A null actionCallback leaves the icon clickable but doing nothing.
        closeImage.setOnClickListener { v: View? -> actionCallback?.call() }
    }

    override fun setLoading(visible: Boolean, onClickListener: () -> Unit?) {
        with(sharingMoreTextView) {
            // With visible false only the visibility changes, and a touch listener set by an
            // earlier true call stays attached. Each true call replaces the previous listener.
            if (visible) {
                // Underline the link while pressed, fire the click on release
                this.setOnTouchListener { v: View?, event: MotionEvent? ->
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        // The or sets the underline bit and leaves the other paint flags as they
                        // are.
                        sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    } else if (event?.action == MotionEvent.ACTION_UP) {
                        // Masking with the inverted flag clears only the underline bit. For
                        // example, flags with both underline and anti-alias set keep anti-alias.
                        sharingMoreTextView.paintFlags = sharingMoreTextView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                        onClickListener.invoke()
                    }
                    // Returning true consumes every event, so the TextView's own click and
                    // pressed-state handling never run. The lambda above is the only click path.
                    true
                }
            }
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun showDialog(code: String, onClickListener: () -> Unit?) {
        codeTextView.text = code
        // Each call replaces the code's click listener, and the shown text is the code passed in.
        codeTextView.setOnClickListener { onClickListener.invoke() }
    }

    override fun setFirstLineValue(value: String) {
        // An empty value clears the text and sets both value and label to GONE, so the row takes
        // no space. The other three line setters follow the same rule.
        if (value.isNotEmpty()) {
            lineFirstValueTextView.text = value
            lineFirstValueTextView.visibility = View.VISIBLE
            lineFirstLabelTextView.visibility = View.VISIBLE
        } else {
            lineFirstValueTextView.text = null
            lineFirstValueTextView.visibility = View.GONE
            lineFirstLabelTextView.visibility = View.GONE
        }
    }

    override fun setSecondLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineSecondValueTextView.text = value
            lineSecondValueTextView.visibility = View.VISIBLE
            lineSecondLabelTextView.visibility = View.VISIBLE
        } else {
            lineSecondValueTextView.text = null
            lineSecondValueTextView.visibility = View.GONE
            lineSecondLabelTextView.visibility = View.GONE
        }
    }

    override fun setThirdLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineThirdValueTextView.text = value
            lineThirdValueTextView.visibility = View.VISIBLE
            lineThirdLabelTextView.visibility = View.VISIBLE
        } else {
            lineThirdValueTextView.text = null
            lineThirdValueTextView.visibility = View.GONE
            lineThirdLabelTextView.visibility = View.GONE
        }
    }

    override fun setFourLineValue(value: String) {
        if (value.isNotEmpty()) {
            lineFourValueTextView.text = value
            lineFourValueTextView.visibility = View.VISIBLE
            lineFourLabelTextView.visibility = View.VISIBLE
        } else {
            lineFourValueTextView.text = null
            lineFourValueTextView.visibility = View.GONE
            lineFourLabelTextView.visibility = View.GONE
        }
    }

    override fun setShareClickHandler(onClickListener: () -> Unit?) {
        // Each call replaces the previous share handler.
        shareButton.setOnClickListener { onClickListener.invoke() }
    }

    //region Bindings
    private fun bindTexts() {
        titleTextView.setText(R.string.sharing_screen_title)
        codeHintTextView.setText(R.string.code_sharing_hint)
        lineSecondLabelTextView.setText(R.string.code_sharing_line_1_label)
        lineFirstLabelTextView.setText(R.string.code_sharing_line_2_label)
        lineThirdLabelTextView.setText(R.string.code_sharing_line_3_label)
        lineFourLabelTextView.setText(R.string.code_sharing_line_4_label)
        sharingMoreTextView.setText(R.string.code_sharing_link_text)
        shareButton.setText(R.string.sharing_screen_btn_text)

        // The drawable is tinted with the accent text color and placed in the button's right-hand
        // slot at its intrinsic size.
        val imageDrawable = BitmapUtils.getTintedDrawable(R.drawable.ic_sharing_button_img, R.color.accent_button_text_color)
        shareButton.setCompoundDrawablesWithIntrinsicBounds(null, null, imageDrawable, null)
    }

    /**
     * Left empty, since all setup happens in initView during construction.
     */
    protected override fun onViewReady() {}
}
