/*
 * Shows the feedback panel for a past order: a star rating, a horizontal row of choice chips, a
 * favourite or black-list button, a comment link and a strip of attached photos. Each rating
 * change goes through onRatingSelected, which picks where the chips come from, shows or hides the
 * row, the button and the photo views, and pushes the rating and the selections into the shared
 * OrderManager. Chip selections are kept in OrderManager, either as requirements or as
 * FeedbackChoice entries, and the adapter is rebuilt from there after every click. Photos come
 * from PhotoSelectionProvider, which this view reads, edits and resets. setHistoryItem has to run
 * before onViewReady, or the crew's kind and crew type are not taken from the order.
 */
package ru.zenrenix.taxophone.ui.orders_history.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import dialogs.AlertDialogs
import app.orders.adapters.FileLinksAdapter
import java.io.File
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.ceil
import photos.PhotoSelectionProvider
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView
import ordering.OrderManager
import ordermodels.FeedbackChoice
import requirements.RequirementsProvider
import logging.AppLogger
import settings.AppSettings
import helpers.ScreenUtils
import session.UserSession

/**
 * View for rating a finished order from history; it is also the photo strip's FileLinkListener, so
 * taps on attached photos come back to onFileSelected and onFileRemoved.
 */
class OrdersHistoryFeedbackView @JvmOverloads constructor(
    context: Context
) : BaseView(context), FileLinksAdapter.FileLinkListener {

    companion object

    //Params
    private var orderItem: OrdersHistoryItem? = null

    //Views
    @BindView(R.id.order_rating)
    lateinit var orderRating: RatingBar

    @BindView(R.id.order_rating_comment)
    lateinit var orderRatingComment: TextView

    @BindView(R.id.choice_recycler_view)
    lateinit var choiceRecyclerView: RecyclerView

    @BindView(R.id.comment_link)
    lateinit var commentLink: LinkToOtherOptionView

    @BindView(R.id.add_photo_text_view)
    lateinit var addPhotoTextView: TextView

    @BindView(R.id.selected_photos_recycler)
    lateinit var selectedPhotosRecycler: RecyclerView

    @BindView(R.id.universal_button_text_view)
    lateinit var universalButtonTextView: TextView

    @BindView(R.id.send_comment_view)
    lateinit var sendCommentView: Button

    //Settings
    private var ratingTouched: Boolean = false
    /**
     * Every rating bucket in onRatingSelected sets this to true, and only resetState sets it back
     * to false; until it is true, the choice row's touch interceptor swallows drag gestures.
     */
    private var choiceSelected: Boolean = false
    /**
     * Once true, touches on the rating bar are consumed and clicks on chips and on the universal
     * button return early; it is set from outside through setFeedbackWasSent.
     */
    private var feedbackWasSent: Boolean = false

    //Listeners
    private var showImageClickHandler: ((String) -> Unit)? = null

    //Data
    private var choiceAdapter: FinishOrderChoiceAdapter = FinishOrderChoiceAdapter()
    /**
     * Holds one of "usual", "favourite" or "black"; it picks the button text and icon, whether a
     * click asks first or toggles at once, and the extra favourites line shown under five stars.
     */
    private var favoriteKind: String = "usual"
    /**
     * The star count shown on the bar, rounded up with ceil in the change listeners; it is the
     * value sent to OrderManager.setFeedbackRating and put back onto the bar after each attach.
     */
    private var rating: Int = 0
    /**
     * Remembers the previous bucket for clearing route points: -1 means no rating yet, so a first
     * rating of 4 or 5 clears route points while a first rating of 1 or 2 does not.
     */
    private var lastRatingValue: Int = -1
    /**
     * The truncated value last passed to onRatingSelected; choice clicks reload their items for
     * this value, and getRatingValue exposes it.
     */
    private var ratingValue: Int = -1
    /**
     * setupPhotosRecycler replaces this with a new adapter; the initial value only makes the field
     * usable before that runs.
     */
    private var photosAdapter: FileLinksAdapter = FileLinksAdapter()

    init {
        initView()
    }

    private fun initView() {
        // Inflating with attachToRoot true puts the layout's children inside this view, and
        // binding has to follow, because every lateinit view resolves only in ButterKnife.bind.
        LayoutInflater.from(context).inflate(R.layout.orders_history_feedback_view, this, true)
        ButterKnife.bind(this)

        setupStaticTexts()

    }

    private fun setupStaticTexts() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null as String?)
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment))

        addPhotoTextView.setText(R.string.order_statistics_add_photo)

        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    /**
     * Reads the assigned crew's kind and falls back to "usual" when there is no history item or no
     * crew; loadFavoriteKind does the same with an elvis chain, and onViewReady runs both.
     */
    private fun loadFavoriteKindFromCrew() {
        val assignedCrew = orderItem?.assignedCrew
        favoriteKind = if (assignedCrew != null) assignedCrew.favoriteKind else "usual"
    }

    private fun loadFavoriteKind() {
        favoriteKind = (orderItem?.assignedCrew)?.favoriteKind ?: "usual"
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so they are set here: with
     * extra_medium_margin at 20px and small_margin at 8px the bounds become (0, 8, 20, 26). A null
     * drawable stays null.
     */
    private fun scaleIconDrawable(drwb: Drawable?): Drawable? {
        if (drwb != null) {
            val leftWidth = resources.getDimension(R.dimen.extra_medium_margin).toInt()
            val topWidth = resources.getDimension(R.dimen.small_margin).toInt()
            drwb.setBounds(0, topWidth, leftWidth, (leftWidth.toDouble() * 1.3f).toInt())
            return drwb
        }
        return null
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupRatingTouchListener() {
        orderRating.setOnTouchListener { view, event -> onRatingTouch(event) }
    }

    /**
     * Returning true consumes the event, so the bar cannot change after feedback was sent; every
     * other path returns false, so RatingBar still handles the touch and only the progress
     * drawable changes: selected on press, and on release unselected only if the bar reads zero
     * stars.
     */
    private fun onRatingTouch(pMotionEvent: MotionEvent): Boolean {
        if (feedbackWasSent) {
            return true
        }
        when (pMotionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                setRatingSelectedDrawable()
                return false
            }
            MotionEvent.ACTION_UP -> {
                if (orderRating.rating == 0.0f) {
                    setRatingUnselectedDrawable()
                    return false
                }
                setRatingSelectedDrawable()
                return false
            }
            else -> return false}
    }

    private fun setRatingSelectedDrawable() {
        val context = getContext()
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.selected_rating_bar))
        }
    }

    private fun setRatingUnselectedDrawable() {
        val context = getContext()
        if (context != null) {
            orderRating.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar))
        }
    }

    /**
     * Runs on every attach; the default prompt appears only while the rating has not been touched,
     * so a view that is attached again keeps its rating text.
     */
    private fun setupRatingBarListeners() {
        if (!ratingTouched) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        }
        // The feedback variant is used when either the black list or favourites is enabled and
        // sets positive or negative comment texts; the plain variant always shows the positive
        // text.
        val listener: RatingBar.OnRatingBarChangeListener =
            if (AppSettings.getInstance().isBlackListEnabled() || AppSettings.getInstance().isFavoriteCrewsEnabled()) RatingBar.OnRatingBarChangeListener { _, rating, fromUser -> onRatingChangedWithFeedback(rating, fromUser, this) }
            else RatingBar.OnRatingBarChangeListener { _, rating, fromUser -> onRatingChanged(rating, fromUser, this) }
        orderRating.onRatingBarChangeListener = listener

        val photoProvider = PhotoSelectionProvider.getInstance()
        // The photo views stay visible whenever the provider already holds images; otherwise they
        // appear only once the rating is above zero.
        if (photoProvider.selectedImages != null && !photoProvider.selectedImages.isEmpty()) {
            showPhotoViews()
        } else {
            if (rating <= 0) hidePhotoViews() else showPhotoViews()
        }

        // Restores the button for a rating kept across attaches: 4–5 show the favourite state and
        // 1–2 the black-list state, each only when its setting is on; 0 and 3 hide the button, and
        // any other value leaves it as it is.
        when (rating) {
            4, 5 -> {
                if (!AppSettings.getInstance().isFavoriteCrewsEnabled()) return
                setFavoriteButtonState()
                animateViewVisibility(universalButtonTextView, true)
            }
            1, 2 -> {
                if (!AppSettings.getInstance().isBlackListEnabled()) return
                setBlackButtonState()
                animateViewVisibility(universalButtonTextView, true)
            }
            0, 3 ->
                universalButtonTextView.visibility = View.GONE
        }
    }

    /**
     * Rounds the bar up to whole stars and keeps that value in rating, but passes on the truncated
     * value: 3.5 sets the bar and rating to 4 while onRatingSelected receives 3.
     */
    private fun onRatingChanged(pRating: Float, pFromUser: Boolean, view: OrdersHistoryFeedbackView) {
        orderRating.rating = ceil(pRating).toFloat()
        rating = orderRating.rating.toInt()
        this.orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        onRatingSelected(pRating.toInt())
    }

    private fun onRatingChangedWithFeedback(pRating: Float, pFromUser: Boolean, view: OrdersHistoryFeedbackView) {
        ratingTouched = true
        orderRating.rating = ceil(pRating).toFloat()

        rating = orderRating.rating.toInt()
        // This local shadows the field, so the when below and onRatingSelected see the truncated
        // value while the field keeps the ceil value: a touch of 4.5 stores 5 in this.rating,
        // shows only the positive text and calls onRatingSelected(4).
        val rating = pRating.toInt()

        when (rating) {
            5 -> {
                var text = resources.getText(R.string.drivers_rating_positive_text)
                // The favourites line is appended only for five stars, with favourites enabled and
                // a crew already marked "favourite".
                if (AppSettings.getInstance().isFavoriteCrewsEnabled() && favoriteKind == "favourite") {
                    text = text.toString() + " " + resources.getString(R.string.add_driver_to_favorites_text)
                }
                orderRatingComment.text = text
            }
            4 -> orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
            0, 1, 2, 3 -> orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
        }
        onRatingSelected(rating)
    }

    /**
     * Central handler for a new rating: each bucket sets the bar drawable, may clear route points,
     * and shows or hides the choice row, the universal button and the photo strip; afterwards the
     * items are reloaded for pRating and the rating field is sent to OrderManager.
     */
    private fun onRatingSelected(pRating: Int) {
        ratingValue = pRating
        val orderManager = OrderManager.getInstance()

        if (AppSettings.getInstance().isFavoriteCrewsEnabled() || AppSettings.getInstance().isBlackListEnabled())
            // The tag carries the rating to onUniversalButtonClicked, which parses it back to an
            // int.
            universalButtonTextView.tag = pRating

        val openAnimationDurationMs = 200L
        // Used as the fade-out end action, so the row becomes INVISIBLE only after its alpha
        // reaches 0.
        val hideRecyclerHandler = Runnable { hideChoiceRecycler(this) }
        var hasRequirements = false

        when (pRating) {
            0 -> {
                setRatingUnselectedDrawable()
                // Route points are cleared whenever the bucket changes: 0 clears unless the
                // previous value was 0, 1–2 only when coming from above 2, 3 unless the previous
                // value was 3, and 4–5 when coming from below 4, including the initial -1.
                if (lastRatingValue != 0) orderManager.clearRoutePoints(true)
                choiceSelected = true
                choiceRecyclerView.scrollToPosition(0)
                hasRequirements = !loadRequirements(0).isEmpty()
                // At zero stars the row appears only when requirements feedback is on and the
                // zero-star requirement list is non-empty; otherwise it fades to alpha 0 and then
                // turns INVISIBLE.
                if (hasRequirements && orderManager.isRequirementsFeedbackEnabled()) {
                    if (choiceRecyclerView.visibility != View.VISIBLE) {
                        choiceRecyclerView.alpha = 0f
                        choiceRecyclerView.visibility = View.VISIBLE
                        choiceRecyclerView.animate().alpha(1f).setDuration(openAnimationDurationMs).start()
                    }
                } else {
                    if (choiceRecyclerView.visibility != View.INVISIBLE) {
                        choiceRecyclerView.visibility = View.VISIBLE
                        choiceRecyclerView.animate().alpha(0f).setDuration(openAnimationDurationMs).withEndAction(hideRecyclerHandler).start()
                    }
                }

                if (AppSettings.getInstance().isFavoriteCrewsEnabled() || AppSettings.getInstance().isBlackListEnabled())
                    animateViewVisibility(universalButtonTextView, false)

                // With no zero-star requirements the selected photos are dropped from the
                // provider, so the check below then hides the strip.
                if (loadRequirements(0).isEmpty()) {
                    hidePhotoViews()
                    PhotoSelectionProvider.getInstance().clearSelectedImages()
                }
                val list = PhotoSelectionProvider.getInstance().selectedImages
                if (list != null && !list.isEmpty()) {
                    showPhotoViews()
                } else {
                    hidePhotoViews()
                }
            }
            1, 2 -> {
                setRatingSelectedDrawable()
                if (lastRatingValue > 2) orderManager.clearRoutePoints(true)

                choiceSelected = true
                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(openAnimationDurationMs).start()
                }

                // Low ratings show the black-list button only when that setting is on; otherwise
                // the button shrinks away.
                if (AppSettings.getInstance().isBlackListEnabled()) {
                    setBlackButtonState()
                    animateViewVisibility(universalButtonTextView, true)
                } else {
                    animateViewVisibility(universalButtonTextView, false)
                }
                showPhotoViews()

            }
            3 -> {
                setRatingSelectedDrawable()
                if (lastRatingValue != 3) orderManager.clearRoutePoints(true)
                choiceSelected = true
                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(openAnimationDurationMs).start()
                }
                if (AppSettings.getInstance().isFavoriteCrewsEnabled() || AppSettings.getInstance().isBlackListEnabled()) {
                    animateViewVisibility(universalButtonTextView, false)
                }
                showPhotoViews()
                // Only the middle rating nudges the choice row sideways after showing it; see
                // scrollChoiceToCenter.
                scrollChoiceToCenter()
            }
            4, 5 -> {
                setRatingSelectedDrawable()
                if (lastRatingValue < 4) orderManager.clearRoutePoints(true)
                choiceSelected = true
                choiceRecyclerView.scrollToPosition(0)
                if (choiceRecyclerView.visibility != View.VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = View.VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(openAnimationDurationMs).start()
                }
                if (AppSettings.getInstance().isFavoriteCrewsEnabled()) {
                    setFavoriteButtonState()
                    animateViewVisibility(universalButtonTextView, true)
                }
                showPhotoViews()
            }
        }

        // With requirements feedback on, the filtered requirements are also stored in
        // OrderManager, where setupChoiceRecycler and onChoiceClicked read them later; otherwise
        // the chips come from FeedbackChoice lists chosen by rating bucket.
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            val requirements = loadRequirements(pRating)
            choiceAdapter.setItems(requirementsToChoiceItems(requirements))
            orderManager.setRequirements(requirements, true)
        } else {
            choiceAdapter.setItems(toChoiceItems(loadChoiceItems(pRating)))
        }

        // Stores pRating as the previous bucket for the route-point check on the next call.
        lastRatingValue = ratingValue
        choiceAdapter.setMiddleRating(pRating == 3)
        choiceAdapter.notifyDataSetChanged()

        // Sends the field rating, which is the rounded-up value, not pRating.
        OrderManager.getInstance().setFeedbackRating(this.rating)
    }

    private fun hideChoiceRecycler(view: OrdersHistoryFeedbackView) {
        view.choiceRecyclerView.visibility = View.INVISIBLE
    }

    private fun isChoiceSelected(view: OrdersHistoryFeedbackView): Boolean {
        return view.choiceSelected
    }

    /**
     * Takes the crew type from the order's details when present and from the session's default
     * otherwise, then keeps the requirements whose attributes apply to this rating; a null
     * provider result gives an empty list, and null entries are skipped.
     */
    private fun loadRequirements(pOrderRatingForRequirements: Int): List<Requirement> {
        val type: CrewType =
            if (orderItem != null)
                if (orderItem!!.historyItemDetails != null)
                    UserSession
                        .getInstance()
                        .getCrewType(orderItem!!.historyItemDetails!!.crewTypeId)
                else
                    UserSession
                        .getInstance()
                        .getCrewType()
            else   UserSession
                .getInstance()
                .getCrewType()

        val requirements =
            RequirementsProvider
                .getInstance()
                .getRequirements(type) ?: return ArrayList()

        val filteredRequirements = mutableListOf<Requirement>()

        val rating = Requirement.Rating.fromInteger(pOrderRatingForRequirements)

        for (requirement in requirements) {
            if (requirement != null) {
                if (requirement.isUseAttrForRating(rating)) {
                    filteredRequirements.add(requirement)
                }
            }
        }

        return filteredRequirements
    }

    /**
     * A null list gives null; each chip is marked selected when OrderManager's current feedback
     * choices contain an equal FeedbackChoice.
     */
    private fun toChoiceItems(choices: List<FeedbackChoice>?): List<FinishOrderChoiceAdapter.ChoiceItem>? {
        if (choices == null) return null
        val selectedChoice = OrderManager.getInstance().getFeedbackChoices(true)
        val items = mutableListOf<FinishOrderChoiceAdapter.ChoiceItem>()
        for (templateChoice in choices) {
            val choiceItem = FinishOrderChoiceAdapter.ChoiceItem(getChoiceIconRes(templateChoice.getTitleRes()), templateChoice.getTitleRes())
            choiceItem.isSelected = selectedChoice != null && selectedChoice.contains(templateChoice)
            items.add(choiceItem)
        }
        return items
    }

    /**
     * Selection state is read straight from each requirement's isSelectedFeedback.
     */
    private fun requirementsToChoiceItems(choices: List<Requirement>?): List<FinishOrderChoiceAdapter.ChoiceItem?>? {
        if (choices == null) return null
        val items = mutableListOf<FinishOrderChoiceAdapter.ChoiceItem?>()
        for (requirement in choices) {
            val choiceItem = FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(requirement),requirement.name)
            choiceItem.isSelected = requirement.isSelectedFeedback
            items.add(choiceItem)
        }
        return items
    }

    /**
     * Maps a choice's title string to its icon; any other title gives 0, meaning no icon resource.
     */
    private fun getChoiceIconRes(poolMessageRes: Int): Int {
        when (poolMessageRes) {
            R.string.finish_order_choice_0_good_msg -> return R.drawable.ic_good_driving
            R.string.finish_order_choice_0_bad_msg -> return R.drawable.ic_bad_driving
            R.string.finish_order_choice_1_good_msg -> return R.drawable.ic_good_driver
            R.string.finish_order_choice_1_bad_msg -> return R.drawable.ic_bad_driver
            R.string.finish_order_choice_2_good_msg -> return R.drawable.ic_good_salon
            R.string.finish_order_choice_2_bad_msg -> return R.drawable.ic_bad_salon
            R.string.finish_order_choice_3_good_msg -> return R.drawable.ic_good_music
            R.string.finish_order_choice_3_bad_msg -> return R.drawable.ic_bad_music
            else -> return 0
        }
    }

    /**
     * Ratings 0–2 read getReadOnlyStops, 3 reads getPrecomputedStops and 4–5 read
     * getFeedbackChoicesReadOnly; any other value, such as the initial -1 of ratingValue, gives an
     * empty list.
     */
    private fun loadChoiceItems(pOrderRating: Int): List<FeedbackChoice> {
        var listChoice : List<FeedbackChoice> = ArrayList()
        when (pOrderRating) {
            0, 1, 2 -> listChoice = OrderManager.getInstance().getReadOnlyStops()
            3 -> listChoice = OrderManager.getInstance().getPrecomputedStops()
            4, 5 -> listChoice = OrderManager.getInstance().getFeedbackChoicesReadOnly()
        }
        return listChoice
    }

    /**
     * Builds the chip row for the current rating field; called from onViewReady and resetState.
     */
    private fun setupChoiceRecycler() {
        var choiceItems: List<FinishOrderChoiceAdapter.ChoiceItem?>?
        var isEmpty: Boolean
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            var requirements =
                OrderManager.getInstance().getRequirementsList(true)

            // Stored requirements are reused only when OrderManager's rating matches this view's
            // rating; otherwise they are rebuilt for this rating and stored back.
            if (OrderManager.getInstance().getFeedbackRating() != rating || requirements == null)
                requirements = loadRequirements(rating)

            isEmpty = requirements.isEmpty()
            OrderManager.getInstance().setRequirements(requirements, true)

            choiceItems = requirementsToChoiceItems(requirements)
        } else {
            val choiceList = loadChoiceItems(rating)
            // In this path zero stars always counts as empty, so at rating 0 the row starts
            // INVISIBLE even when choices exist.
            isEmpty = choiceList.isEmpty() || rating == 0

            choiceItems = toChoiceItems(choiceList)
        }

        choiceAdapter.setItems(choiceItems)
        // The tag lets the universal button act on the rating restored here before any new touch.
        universalButtonTextView.tag = rating
        choiceRecyclerView.adapter = choiceAdapter
        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        choiceRecyclerView.layoutManager = linearLayoutManager
        choiceRecyclerView.visibility = if (isEmpty) View.INVISIBLE else View.VISIBLE
        choiceAdapter.setMiddleRating(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        choiceAdapter.setListener { pPosition -> onChoiceClicked(pPosition) }

        // Returning true while dragging sends the gesture to the empty onTouchEvent, so the row
        // cannot be dragged until a rating has set choiceSelected.
        choiceRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return rv.scrollState == RecyclerView.SCROLL_STATE_DRAGGING && !isChoiceSelected(this@OrdersHistoryFeedbackView)
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    /**
     * Toggles one chip and rebuilds the adapter from the stored state; ignored once feedback was
     * sent.
     */
    private fun onChoiceClicked(pPosition: Int) {
        if (feedbackWasSent) return

        var choiceItems: List<FinishOrderChoiceAdapter.ChoiceItem?>?
        val orderManager = OrderManager.getInstance()

        if (orderManager.isRequirementsFeedbackEnabled()) {
            val requirements = orderManager.getRequirementsList(true)
            // Out-of-range positions and null entries are ignored.
            if (requirements == null || requirements.size <= pPosition) return

            val requirement = requirements[pPosition]
            if (requirement == null) return

            // The requirement object from OrderManager is flipped in place and then reported back
            // with setRequirementSelected.
            requirement.isSelectedFeedback = !requirement.isSelectedFeedback
            orderManager.setRequirementSelected(requirement, true)

            choiceItems = requirementsToChoiceItems(requirements)
        } else {
            val currentSelected = choiceAdapter.items
            if (currentSelected == null || currentSelected.size < pPosition) return

            val currentSelectedItem = currentSelected[pPosition]
            // A new FeedbackChoice is built from the chip title and looked up in OrderManager with
            // containsFeedback: if present it is removed, if absent it is added.
            val selected = FeedbackChoice(currentSelectedItem.title)

            if (orderManager.containsFeedback(selected, true)) {
                selected.setSelected(false)
                orderManager.removeFeedback(selected, true)
            } else {
                selected.setSelected(true)
                orderManager.addFeedbackChoice(selected, true)
            }
            // Rebuilt from ratingValue, the truncated rating that chose the current chips.
            choiceItems = toChoiceItems(loadChoiceItems(ratingValue))
        }

        choiceAdapter.setItems(choiceItems)
        choiceAdapter.notifyDataSetChanged()
    }

    /**
     * Starts the button shrunk and GONE, so animateViewVisibility can grow it from scale 0.
     */
    private fun setupUniversalButton() {
        universalButtonTextView.scaleX = 0f
        universalButtonTextView.scaleY = 0f
        universalButtonTextView.visibility = View.GONE

        universalButtonTextView.setOnClickListener { pView -> onUniversalButtonClicked(pView) }
    }

    /**
     * The tag holds the rating: for 1–2 a crew that is not yet black needs a confirming dialog,
     * while a black crew goes back to "usual" at once; 4–5 do the same for favourites, and other
     * ratings do nothing. A tag that is not an integer is logged.
     */
    private fun onUniversalButtonClicked(pView: View) {
        if (feedbackWasSent) return

        val tag = pView.tag
        if (tag != null) {
            try {
                val orderRating = Integer.parseInt(tag.toString())

                when (orderRating) {
                    1, 2 -> {
                        if (favoriteKind != "black") {
                            showBlackListDialog()
                        } else {
                            toggleBlackState()
                        }
                    }
                    4, 5 -> {
                        if (favoriteKind != "favourite") {
                            showWhiteListDialog()
                        } else {
                            toggleFavoriteState()
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                AppLogger.getInstance().logException(e)
            }
        }
    }

    private fun showWhiteListDialog() {
        val context = getContext()

        // The dialog is built only when the context is an AppCompatActivity; in any other context
        // the click has no effect.
        if (context is AppCompatActivity) {
            AlertDialogs.AlertDialogBuilder(context)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_white_dialog_message)
                .setPositiveButton(R.string.app_yes) { onWhiteListConfirmed() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle())
        }
    }

    private fun onWhiteListConfirmed() {
        toggleFavoriteState()
    }

    /**
     * A crew marked favourite gets the done text, the accent colour and the tinted heart icon; any
     * other kind gets the plain icon, the toolbar title colour and the add text.
     */
    private fun setFavoriteButtonState() {
        val activity = context
        if (favoriteKind == "favourite") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_done_text)
            if (activity != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            }
            val favouriteIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color)
            if (favouriteIcon != null) {
                universalButtonTextView.setCompoundDrawables(null, scaleIconDrawable(favouriteIcon), null, null)
            }
        } else {
            val favouriteIcon = BitmapUtils.getDrawable(R.drawable.ic_favorite_list)
            if (favouriteIcon != null) {
                universalButtonTextView.setCompoundDrawables(null, scaleIconDrawable(favouriteIcon), null, null)
            }
            if (activity != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(activity, R.color.toolbar_title_text_color))
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * The same pattern for the black list: "black" shows the done text, the done icon and the
     * accent colour, and any other kind shows the default ones.
     */
    private fun setBlackButtonState() {
        val activity = context
        if (favoriteKind == "black") {
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (activity != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(activity, R.color.accent))
            }
            val blackListIcon = BitmapUtils.getDrawable(R.drawable.ic_black_list_done)
            if (blackListIcon != null) {
                universalButtonTextView.setCompoundDrawables(null, scaleIconDrawable(blackListIcon), null, null)
            }
        } else {
            val blackListIcon = BitmapUtils.getDrawable(R.drawable.ic_black_list)
            if (blackListIcon != null) {
                universalButtonTextView.setCompoundDrawables(null, scaleIconDrawable(blackListIcon), null, null)
            }
            universalButtonTextView.setText(R.string.finish_order_add_crew_button_negative_text)
            if (activity != null) {
                universalButtonTextView.setTextColor(ContextCompat.getColor(activity, R.color.toolbar_title_text_color))
            }
        }
    }

    private fun showBlackListDialog() {
        val context = getContext()

        if (context is AppCompatActivity) {
            AlertDialogs.AlertDialogBuilder(context)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_black_dialog_message)
                .setPositiveButton(R.string.app_yes) { onBlackListConfirmed() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.defaultStyle())
        }
    }

    private fun onBlackListConfirmed() {
        toggleBlackState()
    }

    /**
     * Toggles between "favourite" and "usual"; from "black" it goes to "favourite", replacing the
     * black-list mark, then refreshes the button.
     */
    private fun toggleFavoriteState() {
        favoriteKind = if (favoriteKind == "favourite") {
            "usual"
        } else {
            "favourite"
        }
        setFavoriteButtonState()
    }

    /**
     * Likewise, from "favourite" this goes to "black".
     */
    private fun toggleBlackState() {
        favoriteKind = if (favoriteKind == "black") {
            "usual"
        } else {
            "black"
        }
        setBlackButtonState()
    }

    /**
     * ViewPropertyAnimator starts without an explicit start(); when hiding, GONE is set only once
     * the shrink ends, so the view stays laid out during the 250 ms animation.
     */
    private fun animateViewVisibility(view: View, show: Boolean) {
        if (show) {
            view.visibility = View.VISIBLE
            view.animate().scaleX(1f).scaleY(1f).setDuration(250)
        } else {
            view.animate().scaleX(0f).scaleY(0f).setDuration(250).withEndAction{ hideView(view) }
        }
    }

    /**
     * Runs after setupRatingBarListeners on every attach; the bar's rating is reapplied from the
     * field in a posted message, and the comment text follows the feedback listener's split of
     * five, four and below four, with the prompt for zero.
     */
    private fun updateRatingComment() {
        ratingTouched = true
        orderRating.post({restoreRating(this)})

        if (rating == 0) {
            orderRatingComment.setText(R.string.finish_order_rating_comment)
        } else if (rating == 5) {
            var text: CharSequence = resources.getText(R.string.drivers_rating_positive_text)
            if (AppSettings.getInstance().isFavoriteCrewsEnabled() && favoriteKind == "favourite")
                text = text.toString() + " + " + resources.getString(R.string.add_driver_to_favorites_text)
            orderRatingComment.text = text
        } else if (rating == 4) {
            orderRatingComment.text = resources.getText(R.string.drivers_rating_positive_text)
        } else if (rating < 4) {
            orderRatingComment.text = resources.getText(R.string.negative_feedback_text)
        }
    }

    private fun restoreRating(view: OrdersHistoryFeedbackView) {
        orderRating.rating = rating.toFloat()
    }

    /**
     * Shows the photo controls only when OrderManager allows attachments; hiding them has no such
     * condition.
     */
    private fun showPhotoViews() {
        if (OrderManager.getInstance().isPhotoAttachmentEnabled()) {
            addPhotoTextView.visibility = View.VISIBLE
            selectedPhotosRecycler.visibility = View.VISIBLE
        }
    }

    private fun hidePhotoViews() {
        addPhotoTextView.visibility = View.GONE
        selectedPhotosRecycler.visibility = View.GONE
    }

    private fun hideView(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Order matters: the favourite kind is loaded before the universal button and the choice row
     * are built. setHistoryItem must come before this call; otherwise "usual" and the session's
     * crew type are used.
     */
    override fun onViewReady() {
        loadFavoriteKind()
        setupUniversalButton()
        setupChoiceRecycler()
        loadFavoriteKindFromCrew()
        setupRatingTouchListener()
        setupPhotosRecycler()
    }

    /**
     * Listeners and the comment text are set on every attach rather than in onViewReady, so a view
     * that is detached and attached again gets them back with the rating it kept.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setupRatingBarListeners()
        updateRatingComment()
    }

    /**
     * stackFromEnd and the smooth scroll keep the newest photo, which is at the end, in view.
     */
    private fun setupPhotosRecycler() {
        val data = getFilesAdapterData()
        photosAdapter = FileLinksAdapter()
        photosAdapter.setFiles(data)
        selectedPhotosRecycler.adapter =photosAdapter

        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        linearLayoutManager.stackFromEnd = true
        selectedPhotosRecycler.layoutManager = linearLayoutManager

        photosAdapter.setListener(this)
        photosAdapter.notifyDataSetChanged()
        if (data.isNotEmpty()) selectedPhotosRecycler.smoothScrollToPosition(data.size - 1)
    }

    /**
     * Tries 1 to 8 chip widths and stops at the first count whose total width plus two margins
     * overflows the screen by more than half a chip, then scrolls by at most half a chip. With a
     * screen of 1080, a chip of 300 and a margin of 16: four chips give -152, which is past 150,
     * so the row scrolls 150 after 100 ms; if eight chips fit, nothing scrolls.
     */
    private fun scrollChoiceToCenter() {
        val itemWidth = resources.getDimension(R.dimen.answer_item_width).toInt()
        val margin = resources.getDimension(R.dimen.small_margin).toInt()
        val screenWidth = ScreenUtils.getScreenWidth()
        var scrollTo = 0
        for (item in 1..8) {
            scrollTo = screenWidth - (itemWidth * item + margin * 2)
            if (scrollTo < 0 && abs(scrollTo) > itemWidth * 0.5) {
                break
            }
        }
        if (scrollTo < 0) {
            scrollTo =
                if (abs(scrollTo) > itemWidth * 0.5) (itemWidth * 0.5).toInt()
                else abs(scrollTo)

            val offset = scrollTo
            // myLooper()!! needs a looper on the calling thread, which the UI thread running the
            // rating listener has.
            Handler(Looper.myLooper()!!).postDelayed({ choiceRecyclerView.smoothScrollBy(offset, 0) }, 100)
        }
    }

    /**
     * Removes the photo at pPosition from the provider, reloads the adapter data and notifies the
     * removal and the range that shifted.
     */
    override fun onFileSelected(pPosition: Int) {
        val paths = PhotoSelectionProvider.getInstance().selectedImages
        if (pPosition < paths.size) {
            PhotoSelectionProvider.getInstance().removeSelectedImage(pPosition)
            val files = PhotoSelectionProvider.getInstance().selectedImagesStubs
            photosAdapter.setFiles(getFilesAdapterData())
            photosAdapter.notifyItemRemoved(pPosition)
            photosAdapter.notifyItemRangeChanged(pPosition, files.size)
        }
    }

    /**
     * Passes the photo's path to showImageClickHandler, and only when the path is non-empty and
     * the file exists and is readable.
     */
    override fun onFileRemoved(pPosition: Int) {
        val paths = PhotoSelectionProvider.getInstance().selectedImages
        if (pPosition < paths.size) {
            val selectedPhoto = paths[pPosition]
            if (!selectedPhoto.isNullOrEmpty()) {
                val photoFile = File(selectedPhoto)
                if (photoFile.exists() && photoFile.canRead()) {
                    showImageClickHandler?.invoke(selectedPhoto)
                }
            }
        }
    }

    /**
     * Pairs each stub name with its path; a null list or lists of different sizes give an empty
     * result, and pairs with an empty name or path are skipped.
     */
    private fun getFilesAdapterData(): MutableList<Pair<String, String>> {
        val names = PhotoSelectionProvider.getInstance().selectedImagesStubs
        var paths: List<String?>? = PhotoSelectionProvider.getInstance().selectedImages

        val data = mutableListOf<Pair<String, String>>()
        if (names == null || paths == null || names.size != paths.size) {
            return data
        } else {
            for (index in paths.indices) {
                val name = names[index]!!
                val path = paths[index]!!
                if (name.isNotEmpty() && path.isNotEmpty()) {
                    data.add(Pair(names[index]!!, paths[index]!!))
                }
            }
        }
        return data
    }

    /**
     * The extra names are the provider paths that are not in pathList; the scroll to the last
     * photo waits 500 ms on the main looper.
     */
    fun showSelectedPhotos(pathList: List<String>) {
        val data = getFilesAdapterData()
        photosAdapter.setFiles(data)
        photosAdapter.setExtraNames(getNewPhotoPaths(pathList))
        photosAdapter.notifyDataSetChanged()
        Handler(Looper.getMainLooper()).postDelayed({ scrollPhotosToEnd(data, this) }, 500)
    }

    private fun scrollPhotosToEnd(data: MutableList<Pair<String, String>>, view: OrdersHistoryFeedbackView) {
        if (!data.isNullOrEmpty()) {
            view.selectedPhotosRecycler.scrollToPosition(data.size - 1)
        }
    }

    /**
     * Returns the provider paths absent from pathList: a provider holding [a, b, c] with pathList
     * [a] gives [b, c]; if either side is empty the result is an empty list.
     */
    private fun getNewPhotoPaths(pathList: List<String>?): List<String> {
        val filteredList = mutableListOf<String>()
        val paths = PhotoSelectionProvider.getInstance().selectedImages
        if (pathList.isNullOrEmpty() || paths.isNullOrEmpty()) return filteredList
        for (path in paths) {
            if (!path.isNullOrEmpty() && !pathList.contains(path)) {
                filteredList.add(path)
            }
        }

        return filteredList
    }

    fun getFavoriteKind(): String {
        return favoriteKind
    }

    fun getFeedbackWasSent(): Boolean {
        return feedbackWasSent
    }

    fun getHistoryItem(): OrdersHistoryItem? {
        return orderItem
    }

    fun getRatingValue(): Int {
        return ratingValue
    }

    fun getShowImageClickHandler(): ((String) -> Unit)? {
        return showImageClickHandler
    }

    fun setAddPhotoLinkHandler(pHandler: (() -> Unit)?) {
        // With a null handler the click listener is still set but does nothing.
        addPhotoTextView.setOnClickListener { pHandler?.invoke() }
    }

    fun setCommentLinkHandler(pHandler: (() -> Unit)?) {
        commentLink.clickable.setOnClickListener { pHandler?.invoke() }

    }

    /**
     * An empty title falls back to the default string resource.
     */
    fun setCommentTitle(pTitle: String) {
        if (pTitle.isNotEmpty()) {
            commentLink.setTitle(pTitle)
        } else {
            commentLink.setTitle(R.string.order_comment_title)
        }
    }

    fun setFavoriteKind(pFavoriteKind: String) {
        favoriteKind = pFavoriteKind
    }

    fun setFeedbackWasSent(pFeedbackWasSent: Boolean) {
        feedbackWasSent = pFeedbackWasSent
    }

    fun setHistoryItem(pHistoryItem: OrdersHistoryItem?) {
        orderItem = pHistoryItem
    }

    fun setSendCommentHandler(pHandler: (() -> Unit)?) {
        sendCommentView.setOnClickListener { pHandler?.invoke() }
    }

    fun setSendFiles(pSendFiles: List<String>) {
        photosAdapter.setSelectedNames(pSendFiles)
    }

    fun setShowImageClickHandler(pHandler: ((String) -> Unit)?) {
        showImageClickHandler = pHandler
    }

    /**
     * Fields and the photo provider are cleared first so the setup calls below rebuild the views
     * for rating 0 and no photo.
     */
    fun resetState() {
        // With -1 as the previous value, a next rating of 0, 3, 4 or 5 clears route points, while
        // 1 or 2 does not.
        lastRatingValue = -1
        ratingValue = -1
        rating = 0
        feedbackWasSent = false
        choiceSelected = false

        orderRating.rating = 0f
        orderRatingComment.text = null as String?

        photosAdapter.setFiles(null as MutableList<Pair<String, String>>?)
        PhotoSelectionProvider.getInstance().reset()

        setupStaticTexts()
        setupUniversalButton()
        setupChoiceRecycler()
        setupPhotosRecycler()
    }
}
