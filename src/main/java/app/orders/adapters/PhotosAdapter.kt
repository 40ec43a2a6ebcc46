/*
 * Lists a feedback's photos as text rows labelled by number, reusing the selected-file row layout
 * with its remove icon hidden. Each bind formats the stub string resource with the photo's number
 * and colors the label by whether the photo is available. Clicks are bound on the whole row.
 */
package app.orders.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import base.BaseAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback

class PhotosAdapter : BaseAdapter<PhotosAdapter.PhotoViewHolder>() {
    /**
     * setPhotos turns null into an empty list, so getItemCount and onBindViewHolder never see
     * null.
     */
    private var photos: List<Feedback.Photos> = ArrayList()

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_selected_file, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        holder.bind(fileStub(photos[position].number), photos[position].isAvailable, position)
    }

    private fun fileStub(number: Int): String {
        val fileStub = TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub)
        // The resource's placeholder takes the photo number, so photo 3 gets the stub text with 3
        // filled in.
        return String.format(fileStub, number)
    }

    fun setPhotos(list: List<Feedback.Photos>?) {
        photos = list ?: ArrayList()
    }

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rootView = itemView.findViewById<ViewGroup>(R.id.root_view)
        private val titleView = itemView.findViewById<TextView>(R.id.order_statistics_remove_photo_title)
        private val iconView = itemView.findViewById<ImageView>(R.id.order_statistics_remove_photo_img)

        fun bind(name: String?, isAvailable: Boolean, position: Int) {
            if (name != null && name.isNotEmpty()) {
                titleView.text = name
                iconView.visibility = View.GONE
                // The click is bound on the root view, so the whole row responds rather than only
                // the title.
                bindItemClick(rootView, position)
                // Available photos use the selector color, and the rest use the header text color,
                // which sets them apart.
                val colorId = if (isAvailable)
                    R.color.add_photo_color_selector
                else
                    R.color.order_history_header_text_color

                titleView.setTextColor(
                    ContextCompat.getColor(
                        TaxophoneApplication.instance(),
                        colorId
                    )
                )
            }
        }
    }
}
