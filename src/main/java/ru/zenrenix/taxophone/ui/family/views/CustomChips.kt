/*
 * Renders a list of Chip values as inflated item views inside rootView, styling each by its
 * checked flag and reporting taps to the listener by chip index. bind rebuilds every child from
 * list, and Chip is immutable, so a selection change shows only after list is replaced and bind
 * runs again. getSelectedChip reads the checked flags from list, not from the views.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

class CustomChips(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {
    @BindView(R.id.rootView) lateinit var rootView: LinearLayout

    private var listener: OnChipSelectedListener? = null

    companion object {
        /**
         * Returned when list is null or nothing is checked; a checked chip with index 0 yields the
         * same value.
         */
        private const val INVALID_INDEX = 0
    }

    init {
        initView()
    }

    var list: List<Chip>? = null

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.custom_chips_view, this, true)
        ButterKnife.bind(this)
    }

    private fun createChipView(): View {
        return (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.custom_chips_item_view, null)
    }

    public override fun bind() {
        // Old children are removed first so repeated binds do not stack duplicate chips.
        rootView.removeAllViews()
        list?.forEach { chip ->
            createChipView().apply {
                // An item layout whose root is not a TextView produces no chip at all.
                if (this is TextView) {
                    text = chip.name
                    // The chip index is kept in the view tag.
                    tag = chip.index
                    setBackgroundResource(
                            if (chip.checked) R.drawable.chip_selected_background
                            else R.drawable.chip_unselected_background
                    )
                    // A tap only reports the index; the chip's background changes only on a later
                    // bind.
                    setOnClickListener {
                        listener?.onChipSelected(chip.index)
                    }
                    this@CustomChips.rootView.addView(this)
                }
            }
        }
    }

    fun getSelectedChip(): Int {
        list?.forEach {
            // Returns the first checked chip in list order; with indices 5, 6, 7 flagged false,
            // true, true, the result is 6.
            if (it.checked) return it.index
        }
        return INVALID_INDEX
    }

    fun setListener(listener: OnChipSelectedListener) {
        this.listener = listener
    }

    data class Chip(val name: String, val index: Int, val checked: Boolean)

    interface OnChipSelectedListener {
        fun onChipSelected(index: Int)
    }
}
