/*
 * Shows a summary card for one order bundle: start date and time, bundle number, work type name,
 * first address, duration and an optional attributes row. The constructor inflates the layout,
 * binds the views and injects the clock and locale helpers. Callers set currentBundle,
 * orderBundles, workType and workTypes, and optionally one order and a click listener, then call
 * updateView to refill every text. Depending on whether the bundle has attributes, the attributes
 * row is shown or hidden and the constraints of the duration text are rewritten. In the hidden
 * case, heights are measured and stored, and callers read them through getAttrViewHeight and
 * viewInitialHeight.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group

import butterknife.BindView
import butterknife.ButterKnife

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject

import app.timezone.TimeZoneInfo

import locale.LocaleManager

import formatting.StringUtils

import environment.Environment

import helpers.AppUtils
import helpers.DateFormatter
import utils.IdFormatUtils

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.measureHeight
import ru.zenrenix.taxophone.view.view.base.BaseView
import addresses.Address

/**
 * Must be built through the single Context constructor, which does all inflation and binding
 * before any other member can touch a view.
 */
class JaldaToBundleInfoView2 : BaseView {

    @BindView(R.id.header)
    lateinit var headerTextView: TextView

    @BindView(R.id.header_id)
    lateinit var headerIdTextView: TextView

    @BindView(R.id.work_name)
    lateinit var workNameTextView: TextView

    @BindView(R.id.work_address)
    lateinit var workAddressTextView: TextView

    @BindView(R.id.work_duration)
    lateinit var workDurationTextView: TextView

    @BindView(R.id.work_attr)
    lateinit var workAttrTextView: TextView

    @BindView(R.id.attr_group)
    lateinit var attrGroup: Group

    // clock operations
    @Inject
    lateinit var timeProvider: Environment

    // localization operations
    @Inject
    lateinit var localeProvider: LocaleManager

    /**
     * Optional single order inside the bundle; when present, its own start time and duration can
     * replace the bundle's values.
     */
    private var jaldaToOrder: JaldaToOrder? = null

    /**
     * Orders grouped by bundle; isBundleEmpty looks up currentBundle here and dereferences the map
     * with !!, so it must be set before updateView runs for a bundle.
     */
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null

    var currentBundle: OrderBundle? = null

    var workType: WorkType? = null

    var workTypes: List<WorkType>? = null

    private var listener: AttrsClickListener? = null

    /**
     * Both heights are written only by updateAttrGroup; attrViewHeight is reset to 0 when
     * attributes exist, while initialViewHeight keeps its last value in that case.
     */
    private var attrViewHeight: Int = 0
    private var initialViewHeight: Int = 0

    constructor(context: Context) : super(context) {
        init()
    }

    fun setJaldaToOrder(jaldaToOrder: JaldaToOrder?) {
        this.jaldaToOrder = jaldaToOrder
    }

    fun setListener(listener: AttrsClickListener?) {
        this.listener = listener
    }

    /**
     * Nothing is refreshed while currentBundle is null; updateAttrGroup runs last, so its height
     * measurement happens after all texts above have been set.
     */
    override fun updateView() {
        currentBundle?.let {
            updateHeaderId()
            updateHeader()
            updateWorkName()
            updateWorkAddress()
            updateWorkDuration()
            updateAttrGroup()
        }
    }

    fun getAttrViewHeight(): Int {
        currentBundle ?: return 0
        // The lambda value is true when attributes are null or empty, and then the stored
        // attrViewHeight measured by updateAttrGroup is returned. Otherwise 1 is returned.
        // With no bundle the result is 0.
        return currentBundle?.attributes.isNullOrEmpty().let { attrsEmpty ->
            if (attrsEmpty) attrViewHeight else 1
        }
    }

    /**
     * Lists five of the text views; the header id text is not among them.
     */
    val innerViews: Array<View>
        get() = arrayOf(headerTextView, workNameTextView, workAddressTextView, workDurationTextView, workAttrTextView)

    /**
     * When the bundle is pending and unassigned, updateWorkDuration hides the duration text, so
     * its height plus the small margin is taken off the stored height; for example, a stored 200
     * with a 40 duration text and 8 margin gives 152.
     */
    val viewInitialHeight: Int
        get() {
            return if (isPendingUnassigned()) {
                initialViewHeight - getDurationTextCorrection()
            } else {
                initialViewHeight
            }
        }

    private fun init() {
        // Inflation has to come first, because ButterKnife binding and the findViewById calls
        // below need the child views to exist.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_info_view, this, true)

        ButterKnife.bind(this)
        injectDependencies()
        setupAttrsView()
    }

    private fun setupAttrsView() {
        workAttrTextView.setText(R.string.special_transport_request_attrs_hint)

        val arrowImageView = findViewById<ImageView>(R.id.work_type_attr_icon)
        arrowImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v))

        // In right-to-left layouts the arrow is turned 180 degrees so that it points along the
        // reading direction.
        if (AppUtils.isRtl()) {
            arrowImageView.rotation = 180f
        }

        // Taps on the whole attributes area reach the listener; with no listener set they are
        // ignored.
        findViewById<View>(R.id.work_type_attrs_clickable).setOnClickListener { onAttrsClicked() }
    }

    private fun onAttrsClicked() {
        listener?.onAttrsClick()
    }

    /**
     * With attributes, the row is shown and the stored attribute height is cleared. Without them,
     * the row stays invisible and the larger of the hint text height and the icon size is stored.
     * The duration text is then pinned to the bottom, and the whole view is measured into
     * initialViewHeight.
     */
    private fun updateAttrGroup() {
        currentBundle?.let { bundle ->
            val attrsExist = bundle.attributes.isNullOrEmpty().not()
            attrGroup.visibility = if (attrsExist) View.VISIBLE else View.INVISIBLE

            if (attrsExist) {
                attrViewHeight = 0
                showAttrGroup()
            } else {
                attrViewHeight = Math.max(workAttrTextView.measureHeight(), resources.getDimension(R.dimen.icon_size).toInt())
                constrainDurationBelowRoot()
                initialViewHeight = measureHeight()
            }
        }
    }

    private fun injectDependencies() {
        TaxophoneApplication.instance().appComponent().viewComponent().inject(this)
    }

    /**
     * The bundle start string is parsed, moved into the bundle's time zone, and compared with the
     * current time; it is false when there is no bundle.
     */
    private fun isStartTimePassed(): Boolean {
        val currentBundle = currentBundle ?: return false

        val currentTimeCalendar = Calendar.getInstance()
        val bundleStartCalendar = DateFormatter.getCalendarFromIso8601String(currentBundle.startTime)
        bundleStartCalendar.let { startCalendar ->
            currentTimeCalendar.let { currentCalendar ->
                val bundleStartTimeInZone = timeProvider.toZoneCalendar(startCalendar.time, currentBundle.timeZone)

                if (currentCalendar > bundleStartTimeInZone) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Gives false unless both the order and the bundle are set and both start strings are
     * non-empty. For example, bundle start A with 2 hours against order start B with 90 minutes
     * gives true, because 120 is not equal to 90.
     */
    private fun isIndividualTimeExist(): Boolean {
        var individualTimeExists = false

        jaldaToOrder?.let { innerOrder ->
            currentBundle?.let { bundle ->
                val defaultTime = bundle.startTime
                val defaultTimeIsNotEmpty = defaultTime != null && defaultTime.isNotEmpty()
                val bundleStartTime = innerOrder.sourceTime
                val bundleStartTimeIsNotEmpty = bundleStartTime != null && bundleStartTime.isNotEmpty()

                val notEmptyTimes = defaultTimeIsNotEmpty && bundleStartTimeIsNotEmpty

                // Both the start time and the duration have to differ from the bundle's ones
                individualTimeExists = notEmptyTimes &&
                        !StringUtils.equals(defaultTime, bundleStartTime, true) &&
                        bundle.durationHours * 60 != innerOrder.durationMinutes
            }
        }

        return individualTimeExists
    }

    /**
     * Vertical space freed when the duration text is hidden: its measured height plus the small
     * margin.
     */
    private fun getDurationTextCorrection(): Int {
        return workDurationTextView.measureHeight() +
                resources.getDimension(R.dimen.small_margin).toInt()
    }

    /**
     * True only when the bundle's order list is empty and its start time has passed; a bundle with
     * no entry in orderBundles counts as not empty.
     */
    private fun isBundleEmpty(): Boolean {
        return currentBundle?.let {
            val isEmpty = orderBundles!![it]?.isEmpty() ?: return false
            val isStartTimePassed = isStartTimePassed()
            return isEmpty && isStartTimePassed
        } ?: false
    }

    /**
     * A bundle is pending and unassigned when its work type cannot be stopped and its state is
     * NEW; a missing work type or bundle gives false.
     */
    private fun isPendingUnassigned(): Boolean {
        return workType?.let { type ->
            currentBundle?.let {
                val isStopable = type.isStoppable
                val newState = it.state == OrderBundle.State.NEW
                return !isStopable && newState
            }
        } ?: false
    }

    /**
     * Only the first address is shown, as the departure string followed by the details; when the
     * list is null or empty, the previous text stays.
     */
    private fun updateWorkAddress() {
        currentBundle?.let { bundle ->
            bundle.addresses
                    ?.takeIf { it.isNotEmpty() }
                    ?.get(0)
                    ?.let { address ->
                        with(address) {
                            workAddressTextView.text = String.format(
                                    "%1\$s, %2\$s",
                                    getAddressString(Address.Type.DEPARTURE, ", "),
                                    details)
                        }
                    }
        }
    }

    /**
     * The bundle number is either inserted as plain digits or first passed through
     * IdFormatUtils.formatId, depending on the app-wide number format setting.
     */
    private fun updateHeaderId() {
        val format = resources.getString(R.string.special_transport_state_view_header_id)

        currentBundle?.let { bundle ->
            val bundleNumber = bundle.number
            if (AppUtils.isPlainNumberFormat()) {
                headerIdTextView.text = String.format(format, bundleNumber.toString())
            } else {
                headerIdTextView.text = String.format(format, IdFormatUtils.formatId(bundleNumber.toString()))
            }
        }
    }

    /**
     * Start time comes from the order when isIndividualTimeExist holds, otherwise from the bundle,
     * and it is shifted into the bundle's zone. The end is the start plus either the order's
     * minutes or the bundle's hours, and the difference is split into hours and minutes. For
     * example, 90 individual minutes give 1 and 30 and the long format, while a 2 hour bundle
     * gives 2 and 0 and the hour format.
     */
    private fun updateWorkDuration() {
        if (isPendingUnassigned()) {
            workDurationTextView.visibility = View.GONE
        } else {
            workDurationTextView.visibility = View.VISIBLE

            // Get begin time
            val startTimeStr = if (isIndividualTimeExist()) {
                if (jaldaToOrder != null) jaldaToOrder!!.sourceTime else ""
            } else {
                if (currentBundle != null) currentBundle!!.startTime else ""
            }
            val startCalendar = DateFormatter.getCalendarFromIso8601String(startTimeStr)

            val offset = if (currentBundle != null) currentBundle!!.timeZone else TimeZoneInfo.LOCAL
            val bundleStartTimeInZone = timeProvider.toZoneCalendar(startCalendar.time, offset)

            // Get end time
            val endTime = Calendar.getInstance().apply {
                timeInMillis = bundleStartTimeInZone.timeInMillis
            }

            jaldaToOrder?.let { nonNullOrder ->
                val orderDuration = if (nonNullOrder.isIndividualDuration) {
                    nonNullOrder.durationMinutes
                } else {
                    currentBundle!!.durationHours
                }

                val scale = if (nonNullOrder.isIndividualDuration) {
                    Calendar.MINUTE
                } else {
                    Calendar.HOUR
                }
                endTime.add(scale, orderDuration)
            } ?: endTime.add(Calendar.HOUR, currentBundle!!.durationHours)

            // The span is recomputed from milliseconds rather than taken from the duration fields,
            // so hours and minutes always come from the real calendar difference.
            val minutesDuration = (endTime.timeInMillis - bundleStartTimeInZone.timeInMillis) / 1000 / 60
            val hours = Math.max(minutesDuration / 60, 0)
            val minutes = Math.max(minutesDuration % 60, 0)

            val durationHourMinute = resources.getString(R.string.special_transport_state_duration)
            val durationHourMinuteLong = resources.getString(R.string.special_transport_state_duration_long)
            val durationMinute = resources.getString(R.string.special_transport_state_duration_short)

            // When both parts are zero, none of these branches runs and the old text stays.
            if (hours > 0 && minutes > 0) {
                workDurationTextView.text = String.format(durationHourMinuteLong, hours, minutes)
            } else if (hours > 0 && minutes == 0L) {
                workDurationTextView.text = String.format(durationHourMinute, hours)
            } else if (hours == 0L && minutes > 0) {
                workDurationTextView.text = String.format(durationMinute, minutes)
            }
        }
    }

    /**
     * An empty bundle whose start has passed gets a blank, invisible header. Otherwise the header
     * shows the start date and time in the bundle's zone, formatted with the app locale.
     */
    private fun updateHeader() {
        if (isBundleEmpty()) {
            headerTextView.text = null
            headerTextView.visibility = View.INVISIBLE
        } else {
            val startTimeStr = if (isIndividualTimeExist()) {
                if (jaldaToOrder != null) jaldaToOrder!!.sourceTime else ""
            } else {
                if (currentBundle != null) currentBundle!!.startTime else ""
            }

            val startCalendar = DateFormatter.getCalendarFromIso8601String(startTimeStr)
            val offset = if (currentBundle != null) currentBundle!!.timeZone else TimeZoneInfo.LOCAL
            val bundleStartTime = timeProvider.toZoneCalendar(startCalendar.time, offset)

            val dateFormatter = SimpleDateFormat("dd.MM.yyyy", localeProvider.getLocale())
            val timeFormatter = SimpleDateFormat("HH:mm", localeProvider.getLocale())

            // R.string.special_transport_state_view_header
            headerTextView.text = String.format(resources.getString(R.string.special_transport_state_view_header),
                    dateFormatter.format(bundleStartTime.time),
                    timeFormatter.format(bundleStartTime.time))
            headerTextView.visibility = View.VISIBLE
        }
    }

    /**
     * The name is looked up by the bundle's workTypeId in workTypes; when the list is missing or
     * empty or has no match, the text is left unchanged.
     */
    private fun updateWorkName() {
        currentBundle?.let { bundle ->
            val types = workTypes ?: return
            if (types.isNotEmpty()) {
                val targetType = types.find { it.id == bundle.workTypeId }
                targetType?.let {
                    workNameTextView.text = it.name
                }
            }
        }
    }

    private fun showAttrGroup() {
        attrGroup.visibility = View.VISIBLE
        // The attributes text gets a medium bottom margin, and requestLayout makes the changed
        // parameters take effect.
        workAttrTextView.layoutParams = (workAttrTextView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = resources.getDimension(R.dimen.medium_margin).toInt()
        }
        workAttrTextView.requestLayout()

        // Release the bottom constraint of the 'work_duration' field
        val constraintSet = ConstraintSet()
        val layout = findViewById<ConstraintLayout>(R.id.root_view)
        // Cloning copies the current constraints, so applying the set changes only the bottom link
        // of the duration text.
        constraintSet.clone(layout)
        constraintSet.clear(R.id.work_duration, ConstraintSet.BOTTOM)
        constraintSet.applyTo(layout)
    }

    /**
     * Hides the attributes row and ties the bottom of the duration text to the root's bottom with
     * a medium margin, so the card ends just below the duration.
     */
    private fun constrainDurationBelowRoot() {
        attrGroup.visibility = View.INVISIBLE

        val constraintSet = ConstraintSet()
        val layout = findViewById<ConstraintLayout>(R.id.root_view)
        constraintSet.clone(layout)
        constraintSet.connect(R.id.work_duration, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM, resources.getDimension(R.dimen.medium_margin).toInt())
        constraintSet.applyTo(layout)
    }

    /**
     * Implemented by the owner of this view to react to taps on the attributes row.
     */
    interface AttrsClickListener {
        fun onAttrsClick()
    }

    companion object

}
