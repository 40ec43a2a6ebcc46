/*
 * Renders the media viewer: a zoomable single image layered over a grid of media, an empty-list
 * message, error snackbars and a select action in the top bar. The presenter drives it through
 * MediaViewerMvpView. showImage opens or closes the image layer and records the state that
 * isImageShown reports back, which the activity's back handling relies on. setupTopBar must run
 * before setActionButtonVisible, because it is where the lateinit selectImageView gets its value.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import mediagrid.MediaAdapter
import mediaviewer.MediaViewerMvpView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BackgroundType

class MediaViewerView(context: Context) : BaseView(context), MediaViewerMvpView {

    @BindView(R.id.root_layout) lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.single_image_container) lateinit var singleImageContainer: FrameLayout
    @BindView(R.id.single_image_view) lateinit var singleImageView: TouchImageView

    @BindView(R.id.recycler) lateinit var recycler: RecyclerView
    lateinit var selectImageView: ImageView

    @BindView(R.id.empty_list_text_view) lateinit var emptyListTextView: TextView

    /**
     * Tracks whether the single-image layer was last made visible by showImage.
     */
    private var imageShown: Boolean = false
    /**
     * Upper zoom limit applied to the single image each time showImage runs.
     */
    private val maxZoom = 5.0f
    private var snackbar: Snackbar? = null

    init {
        initViews()
    }

    private fun initViews() {
        // Inflated without attaching and then added as one child, so the layout root sits inside
        // this view before the views are bound.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_media_viewer_view, this, false))
        ButterKnife.bind(this)
    }

    private fun invokeActionHandler(callback: ActionCallback?, view: View) {
        callback?.call()
    }

    private fun dismissSnackbar(viewer: MediaViewerView, view: View) {
        viewer.snackbar!!.dismiss()
    }




    override fun onViewReady() {

    }

    override fun showImage(bitmap: Bitmap?) {
        val visible: Boolean
        if (bitmap != null) {

            // Zoom is reset before the new bitmap is set, so each image opens unzoomed.
            singleImageView.resetZoom()
            singleImageView.maxZoom = maxZoom
            singleImageView.setImageBitmap(bitmap)
            visible = true
        } else {

            singleImageView.maxZoom = maxZoom
            // A null bitmap clears the image and hides the layer.
            singleImageView.setImageDrawable(null)
            visible = false
        }

        // The container and the image view get the same target visibility, so the layer shows or
        // hides as one.
        AnimationUtils.animateVisibility(singleImageContainer, visible, null)
        AnimationUtils.animateVisibility(singleImageView, visible, null)
        imageShown = visible
    }

    override fun setGridAdapter(adapter: MediaAdapter, wantedColumns: Int) {
        // The over-scroll effect is on only above API level R; on R and below it is switched off.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            recycler.overScrollMode = View.OVER_SCROLL_ALWAYS
        } else {
            recycler.overScrollMode = View.OVER_SCROLL_NEVER
        }
        // wantedColumns sets the span count; for example, 3 lays items out three per row.
        recycler.layoutManager = GridLayoutManager(context, wantedColumns)
        recycler.adapter = adapter
        // refresh() is called only after the adapter is attached to the recycler.
        adapter.refresh()
    }

    override fun showError(text: String) {
        // Any visible snackbar is dismissed first so only one error shows at a time.
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        // The action button dismisses whichever snackbar the field holds at the moment it is
        // tapped.
        snackbar!!.setAction(R.string.app_error_dialog_btn) {
            dismissSnackbar(this, it)
        }
        snackbar!!.show()
    }

    override fun hideError() {
        // Does nothing when no error has been shown yet.
        snackbar?.dismiss()
    }


    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?, config: TopBarView.Config?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.image_viewer_title))
        topBarView.resetButtons()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        // Top bar clicks go to the callback; a null callback makes them no-ops.
        topBarView.setClickListener { invokeActionHandler(callback, it) }
        topBarView.setActionIcon(actionIcon, config)
        topBarView.setButtonsVisibility(true, false)
        val actionImageView = topBarView.getActionImageView()
        // Keeps the top bar's action image view so setActionButtonVisible can toggle it later.
        selectImageView = actionImageView
        topBarView.refresh()
        // The select action starts hidden.
        setActionButtonVisible(false)
    }

    override fun isImageShown(): Boolean {
        return imageShown
    }

    override fun setEmptyListVisible(visible: Boolean) {
        if (visible) {
            emptyListTextView.text = context.getText(R.string.image_viewer_empty_list_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            // The hidden state clears the text and uses GONE, so the message takes no space.
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    private val actionIcon: Drawable
        /**
         * Builds a new selector drawable from the done icon and two color resources on every
         * access.
         */
        private get() = BitmapUtils.getSelectorDrawable(
            R.drawable.ic_select_photo_done,
            R.color.back_button_color,
            R.color.order_history_text_color
        )

    override fun setActionButtonVisible(visible: Boolean) {
        // Alpha 0 instead of a visibility change keeps the view in the top bar layout, while the
        // flags below stop it from taking taps or focus.
        selectImageView.alpha = if (visible) 1f else 0f
        selectImageView.isEnabled = visible
        selectImageView.isClickable = visible
        selectImageView.isFocusable = visible
    }


}
