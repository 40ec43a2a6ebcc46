/*
 * Lists file links as rows that can be removed or selected through a FileLinkListener. Each entry
 * pairs a title with a key. That key is matched against the selected names and the extra names to
 * pick the title color and to decide whether the icon can still select the file. The setters only
 * store their lists, and each holder reads them when its row is bound, so new values appear on the
 * next bind.
 */
package app.orders.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.RecyclerView
import base.BaseAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.utils.BitmapUtils

class FileLinksAdapter : BaseAdapter<FileLinksAdapter.FileLinkViewHolder>() {
    companion object

    /**
     * setFiles turns null into an empty list, so getItemCount and binding never see null here.
     */
    private var files: List<Pair<String, String>> = ArrayList()
    private var listener: FileLinkListener? = null
    private var extraNames: List<String> = ArrayList()
    /**
     * Unlike the other lists, this one stays nullable. Null and empty both mean nothing is
     * selected, because colorFor and isSelected treat them alike.
     */
    private var selectedNames: List<String>? = null

    interface FileLinkListener {
        fun onFileSelected(index: Int)
        fun onFileRemoved(index: Int)
    }

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileLinkViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_selected_file, parent, false)
        return FileLinkViewHolder(view)
    }

    override fun onBindViewHolder(holder: FileLinkViewHolder, position: Int) {
        holder.bind(files[position], position)
    }

    @JvmName("setFileList") fun setFiles(list: List<Pair<String, String>>?) {
        files = list ?: ArrayList()
    }

    fun setListener(listener: FileLinkListener?) {
        this.listener = listener
    }

    fun setExtraNames(list: List<String>?) {
        extraNames = list ?: ArrayList()
    }

    fun setSelectedNames(names: List<String>?) {
        selectedNames = names
    }

    fun getSelectedNames() = selectedNames

    inner class FileLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView = itemView.findViewById<TextView>(R.id.order_statistics_remove_photo_title)
        private val iconView = itemView.findViewById<ImageView>(R.id.order_statistics_remove_photo_img)

        fun bind(file: Pair<String, String>?, position: Int) {
            // Holders are recycled, so the text, click handlers and opacity are reset first.
            // Otherwise a blank row could keep the handlers of the file it showed before.
            titleView.text = ""
            titleView.setOnClickListener(null)
            iconView.setOnClickListener(null)
            iconView.alpha = 1f
            // Pairs with an empty title are shown blank, with no click handlers.
            if (file != null && file.first.isNotEmpty()) {
                titleView.text = file.first
                titleView.setTextColor(colorFor(file.second))
                iconView.setImageDrawable(
                    BitmapUtils.getSelectorDrawable(
                        R.drawable.ic_remove_photo, R.color.accent,
                        R.color.accent_darken
                    )
                )
                // Without a listener, the views keep no click handlers and full opacity.
                if (listener != null) {
                    // position is the one passed at bind time, so both callbacks report the index
                    // the row had when it was last bound.
                    titleView.setOnClickListener { listener!!.onFileRemoved(position) }
                    val isSelected = isSelected(file.second)
                    iconView.alpha = if (isSelected) 0.25f else 1f
                    // A file that is already selected is drawn at 25% opacity, and its icon click
                    // does nothing.
                    iconView.setOnClickListener { if (!isSelected) listener!!.onFileSelected(position) }
                }
            }
        }

        // Files missing from both the selected and the extra names are highlighted
        private fun colorFor(fileUrl: String): Int {
            val context = TaxophoneApplication.instance()
            val selected = getSelectedNames()
            // Example: with selected = [a] and extra = [b], files a and b get the link color and
            // file c gets the highlight color. With no selection, every file gets the link color.
            return if (selected != null && selected.isNotEmpty()) {
                if (selected.contains(fileUrl) || extraNames.contains(fileUrl))
                    ContextCompat.getColor(context, R.color.add_photo_link_color)
                else
                    ContextCompat.getColor(context, R.color.favorite_heart_color)
            } else
                ContextCompat.getColor(context, R.color.add_photo_link_color)
        }

        private fun isSelected(fileUrl: String): Boolean {
            val selected = getSelectedNames()
            return if (selected != null && selected.isNotEmpty())
                selected.contains(fileUrl)
            else
                false
        }
    }
}
