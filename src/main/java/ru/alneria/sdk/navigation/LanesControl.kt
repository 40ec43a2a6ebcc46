/*
 * Draws a row of lane icons for the lane sign the model's index points to. LanesControl listens to
 * both the lane-sign index and the navigation state. On either change it rebuilds its LinearLayout
 * from scratch: it looks up the LaneSign in model.routeInfo.laneSigns, gets drawable ids from
 * getLanesControlImages and adds one ImageView per id. The choice of images comes from
 * NavigationGlobal. toDrawable then turns each LanesControlImage into a drawable resource.
 */
package ru.alneria.sdk.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import ru.alneria.sdk.R

/**
 * A control displaying a simple visual instructions for the user to change to the correct lane for
 * his upcoming maneuver.
 */
public class LanesControl @JvmOverloads public constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NavigationControl(context, attrs, defStyleAttr) {
    /**
     * Row of ImageViews, one per lane image; its children are replaced on every update.
     */
    private val lanesView: LinearLayout

    init {
        inflate(context, R.layout.dgis_navigator_lanes_control, this)
        // The layout is inflated into this view first, since findViewById finds the row only after
        // that.
        lanesView = findViewById(R.id.dgisNavigatorLanes)
        // INVISIBLE rather than GONE, so the row keeps its layout space while there is nothing to
        // show.
        lanesView.visibility = View.INVISIBLE
    }

    /**
     * Receives one fresh value from a channel and reads the other from the model, so the row
     * reflects the latest index and state together.
     */
    private fun updateUi(model: Model, laneSignIndex: Int?, state: State) {
        // Cleared first, so old icons disappear even when an early return below is taken; those
        // returns leave the row's visibility as it was.
        lanesView.removeAllViews()
        if (laneSignIndex == null) return
        // Read from the model on each call, so it reflects the route at that moment.
        val laneSigns = model.routeInfo.laneSigns
        // An index outside laneSigns, such as -1 or laneSigns.size, draws nothing instead of
        // throwing.
        if (laneSignIndex < 0 || laneSignIndex >= laneSigns.size) return

        // A null from isFreeRoamState draws nothing. Otherwise the free-roam flag becomes the
        // inverted argument, which reaches getLanesControlImagesInternal as
        // forwardSlightlyAsDifferent.
        val isInFreeRoamState = state.isFreeRoamState() ?: return
        // The literal 6 is the count argument, handed on unchanged as lanesCount.
        val laneDrawables = getLanesControlImages(laneSigns[laneSignIndex], 6, isInFreeRoamState)
        // Icons are added in list order, so the first drawable becomes the first child of the row.
        for (lane in laneDrawables) {
            val imageView = ImageView(context).apply {
                setImageResource(lane)
            }
            lanesView.addView(imageView)
        }
        // Shown only if at least one image came back; an empty list leaves the emptied row
        // INVISIBLE.
        lanesView.visibility = if (laneDrawables.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }

    override fun attachToModel(model: Model) {
        // Both subscriptions go into closeables together. Each handler reads the other value from
        // the model when it runs; for example, a state change redraws with model.laneSignIndex.
        closeables += listOf(
            model.laneSignIndexChannel.connect { index -> updateUi(model, index?.toInt(), model.state) },
            model.stateChannel.connect { state -> updateUi(model, model.laneSignIndex?.toInt(), state) },
        )
    }
}


private const val MAX_LANES = 6

/**
 * Returns a list of drawable res ids representing the specified [laneSign].
 */
fun getLanesControlImages(laneSign: LaneSign, count: Int, inverted: Boolean = false): List<Int> =
    getLanesControlImagesInternal(laneSign, count, inverted).map(::toDrawable)

/**
 * Maps each LanesControlImage to the drawable whose name repeats the constant in lower case after
 * a fixed prefix. The when is an expression with no else branch, so it must cover every constant,
 * and a new constant will not compile until a branch is added here.
 */
private fun toDrawable(image: LanesControlImage): Int {
    return when(image) {
        // The dots, non-information and separator images have no digit suffix, unlike the images
        // below.
        LanesControlImage.DOTS_LEFT -> R.drawable.dgis_lane_dots_left
        LanesControlImage.DOTS_RIGHT -> R.drawable.dgis_lane_dots_right
        LanesControlImage.NON_INFORMATION -> R.drawable.dgis_lane_non_information
        LanesControlImage.SEPARATOR -> R.drawable.dgis_lane_separator
        // Every digit suffix is copied into the drawable name, so PROHIBITED_1 maps to the
        // prohibited_1 drawable.
        LanesControlImage.PROHIBITED_0 -> R.drawable.dgis_lane_prohibited_0
        LanesControlImage.PROHIBITED_1 -> R.drawable.dgis_lane_prohibited_1
        LanesControlImage.PUBLIC_TRANSPORT_0 -> R.drawable.dgis_lane_public_transport_0
        LanesControlImage.PUBLIC_TRANSPORT_1 -> R.drawable.dgis_lane_public_transport_1
        // Single-direction images come in _0 and _1 variants; two-direction combinations such as
        // LEFT_RIGHT come in all four two-digit variants.
        LanesControlImage.LEFT_0 -> R.drawable.dgis_lane_left_0
        LanesControlImage.LEFT_1 -> R.drawable.dgis_lane_left_1
        LanesControlImage.LEFT_RIGHT_0_0 -> R.drawable.dgis_lane_left_right_0_0
        LanesControlImage.LEFT_RIGHT_0_1 -> R.drawable.dgis_lane_left_right_0_1
        LanesControlImage.LEFT_RIGHT_1_0 -> R.drawable.dgis_lane_left_right_1_0
        LanesControlImage.LEFT_RIGHT_1_1 -> R.drawable.dgis_lane_left_right_1_1
        LanesControlImage.LEFT_SLIGHTLY_LEFT_0_0 -> R.drawable.dgis_lane_left_slightly_left_0_0
        LanesControlImage.LEFT_SLIGHTLY_LEFT_0_1 -> R.drawable.dgis_lane_left_slightly_left_0_1
        LanesControlImage.LEFT_SLIGHTLY_LEFT_1_0 -> R.drawable.dgis_lane_left_slightly_left_1_0
        LanesControlImage.LEFT_SLIGHTLY_LEFT_1_1 -> R.drawable.dgis_lane_left_slightly_left_1_1
        LanesControlImage.LEFT_SLIGHTLY_RIGHT_0_0 -> R.drawable.dgis_lane_left_slightly_right_0_0
        LanesControlImage.LEFT_SLIGHTLY_RIGHT_0_1 -> R.drawable.dgis_lane_left_slightly_right_0_1
        LanesControlImage.LEFT_SLIGHTLY_RIGHT_1_0 -> R.drawable.dgis_lane_left_slightly_right_1_0
        LanesControlImage.LEFT_SLIGHTLY_RIGHT_1_1 -> R.drawable.dgis_lane_left_slightly_right_1_1
        LanesControlImage.LEFT_FORWARD_0_0 -> R.drawable.dgis_lane_left_forward_0_0
        LanesControlImage.LEFT_FORWARD_0_1 -> R.drawable.dgis_lane_left_forward_0_1
        LanesControlImage.LEFT_FORWARD_1_0 -> R.drawable.dgis_lane_left_forward_1_0
        LanesControlImage.LEFT_FORWARD_1_1 -> R.drawable.dgis_lane_left_forward_1_1
        // Only five three-digit variants of LEFT_FORWARD_RIGHT are mapped: 0_0_0, 0_0_1, 0_1_0,
        // 1_0_0 and 1_1_1.
        LanesControlImage.LEFT_FORWARD_RIGHT_0_0_0 -> R.drawable.dgis_lane_left_forward_right_0_0_0
        LanesControlImage.LEFT_FORWARD_RIGHT_0_0_1 -> R.drawable.dgis_lane_left_forward_right_0_0_1
        LanesControlImage.LEFT_FORWARD_RIGHT_0_1_0 -> R.drawable.dgis_lane_left_forward_right_0_1_0
        LanesControlImage.LEFT_FORWARD_RIGHT_1_0_0 -> R.drawable.dgis_lane_left_forward_right_1_0_0
        LanesControlImage.LEFT_FORWARD_RIGHT_1_1_1 -> R.drawable.dgis_lane_left_forward_right_1_1_1
        // RIGHT_WITH_LEFT_TURN carries a single digit, while FORWARD_RIGHT_WITH_LEFT_TURN below
        // carries two.
        LanesControlImage.RIGHT_WITH_LEFT_TURN_0 -> R.drawable.dgis_lane_right_with_left_turn_0
        LanesControlImage.RIGHT_WITH_LEFT_TURN_1 -> R.drawable.dgis_lane_right_with_left_turn_1
        LanesControlImage.RIGHT_0 -> R.drawable.dgis_lane_right_0
        LanesControlImage.RIGHT_1 -> R.drawable.dgis_lane_right_1
        LanesControlImage.RIGHT_SHARPLY_RIGHT_0_0 -> R.drawable.dgis_lane_right_sharply_right_0_0
        LanesControlImage.RIGHT_SHARPLY_RIGHT_0_1 -> R.drawable.dgis_lane_right_sharply_right_0_1
        LanesControlImage.RIGHT_SHARPLY_RIGHT_1_0 -> R.drawable.dgis_lane_right_sharply_right_1_0
        LanesControlImage.RIGHT_SHARPLY_RIGHT_1_1 -> R.drawable.dgis_lane_right_sharply_right_1_1
        LanesControlImage.SHARPLY_LEFT_0 -> R.drawable.dgis_lane_sharply_left_0
        LanesControlImage.SHARPLY_LEFT_1 -> R.drawable.dgis_lane_sharply_left_1
        LanesControlImage.SHARPLY_LEFT_LEFT_0_0 -> R.drawable.dgis_lane_sharply_left_left_0_0
        LanesControlImage.SHARPLY_LEFT_LEFT_0_1 -> R.drawable.dgis_lane_sharply_left_left_0_1
        LanesControlImage.SHARPLY_LEFT_LEFT_1_0 -> R.drawable.dgis_lane_sharply_left_left_1_0
        LanesControlImage.SHARPLY_LEFT_LEFT_1_1 -> R.drawable.dgis_lane_sharply_left_left_1_1
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_LEFT_0_0 -> R.drawable.dgis_lane_sharply_left_slightly_left_0_0
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_LEFT_0_1 -> R.drawable.dgis_lane_sharply_left_slightly_left_0_1
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_LEFT_1_0 -> R.drawable.dgis_lane_sharply_left_slightly_left_1_0
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_LEFT_1_1 -> R.drawable.dgis_lane_sharply_left_slightly_left_1_1
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_RIGHT_0_0 -> R.drawable.dgis_lane_sharply_left_slightly_right_0_0
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_RIGHT_0_1 -> R.drawable.dgis_lane_sharply_left_slightly_right_0_1
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_RIGHT_1_0 -> R.drawable.dgis_lane_sharply_left_slightly_right_1_0
        LanesControlImage.SHARPLY_LEFT_SLIGHTLY_RIGHT_1_1 -> R.drawable.dgis_lane_sharply_left_slightly_right_1_1
        LanesControlImage.SHARPLY_LEFT_FORWARD_0_0 -> R.drawable.dgis_lane_sharply_left_forward_0_0
        LanesControlImage.SHARPLY_LEFT_FORWARD_0_1 -> R.drawable.dgis_lane_sharply_left_forward_0_1
        LanesControlImage.SHARPLY_LEFT_FORWARD_1_0 -> R.drawable.dgis_lane_sharply_left_forward_1_0
        LanesControlImage.SHARPLY_LEFT_FORWARD_1_1 -> R.drawable.dgis_lane_sharply_left_forward_1_1
        LanesControlImage.SHARPLY_RIGHT_0 -> R.drawable.dgis_lane_sharply_right_0
        LanesControlImage.SHARPLY_RIGHT_1 -> R.drawable.dgis_lane_sharply_right_1
        LanesControlImage.SLIGHTLY_LEFT_0 -> R.drawable.dgis_lane_slightly_left_0
        LanesControlImage.SLIGHTLY_LEFT_1 -> R.drawable.dgis_lane_slightly_left_1
        LanesControlImage.SLIGHTLY_LEFT_RIGHT_0_0 -> R.drawable.dgis_lane_slightly_left_right_0_0
        LanesControlImage.SLIGHTLY_LEFT_RIGHT_0_1 -> R.drawable.dgis_lane_slightly_left_right_0_1
        LanesControlImage.SLIGHTLY_LEFT_RIGHT_1_0 -> R.drawable.dgis_lane_slightly_left_right_1_0
        LanesControlImage.SLIGHTLY_LEFT_RIGHT_1_1 -> R.drawable.dgis_lane_slightly_left_right_1_1
        LanesControlImage.SLIGHTLY_LEFT_SHARPLY_RIGHT_0_0 -> R.drawable.dgis_lane_slightly_left_sharply_right_0_0
        LanesControlImage.SLIGHTLY_LEFT_SHARPLY_RIGHT_0_1 -> R.drawable.dgis_lane_slightly_left_sharply_right_0_1
        LanesControlImage.SLIGHTLY_LEFT_SHARPLY_RIGHT_1_0 -> R.drawable.dgis_lane_slightly_left_sharply_right_1_0
        LanesControlImage.SLIGHTLY_LEFT_SHARPLY_RIGHT_1_1 -> R.drawable.dgis_lane_slightly_left_sharply_right_1_1
        LanesControlImage.SLIGHTLY_LEFT_SLIGHTLY_RIGHT_0_0 -> R.drawable.dgis_lane_slightly_left_slightly_right_0_0
        LanesControlImage.SLIGHTLY_LEFT_SLIGHTLY_RIGHT_0_1 -> R.drawable.dgis_lane_slightly_left_slightly_right_0_1
        LanesControlImage.SLIGHTLY_LEFT_SLIGHTLY_RIGHT_1_0 -> R.drawable.dgis_lane_slightly_left_slightly_right_1_0
        LanesControlImage.SLIGHTLY_LEFT_SLIGHTLY_RIGHT_1_1 -> R.drawable.dgis_lane_slightly_left_slightly_right_1_1
        LanesControlImage.SLIGHTLY_LEFT_FORWARD_0_0 -> R.drawable.dgis_lane_slightly_left_forward_0_0
        LanesControlImage.SLIGHTLY_LEFT_FORWARD_0_1 -> R.drawable.dgis_lane_slightly_left_forward_0_1
        LanesControlImage.SLIGHTLY_LEFT_FORWARD_1_0 -> R.drawable.dgis_lane_slightly_left_forward_1_0
        LanesControlImage.SLIGHTLY_LEFT_FORWARD_1_1 -> R.drawable.dgis_lane_slightly_left_forward_1_1
        LanesControlImage.SLIGHTLY_RIGHT_0 -> R.drawable.dgis_lane_slightly_right_0
        LanesControlImage.SLIGHTLY_RIGHT_1 -> R.drawable.dgis_lane_slightly_right_1
        LanesControlImage.SLIGHTLY_RIGHT_RIGHT_0_0 -> R.drawable.dgis_lane_slightly_right_right_0_0
        LanesControlImage.SLIGHTLY_RIGHT_RIGHT_0_1 -> R.drawable.dgis_lane_slightly_right_right_0_1
        LanesControlImage.SLIGHTLY_RIGHT_RIGHT_1_0 -> R.drawable.dgis_lane_slightly_right_right_1_0
        LanesControlImage.SLIGHTLY_RIGHT_RIGHT_1_1 -> R.drawable.dgis_lane_slightly_right_right_1_1
        LanesControlImage.SLIGHTLY_RIGHT_SHARPLY_RIGHT_0_0 -> R.drawable.dgis_lane_slightly_right_sharply_right_0_0
        LanesControlImage.SLIGHTLY_RIGHT_SHARPLY_RIGHT_0_1 -> R.drawable.dgis_lane_slightly_right_sharply_right_0_1
        LanesControlImage.SLIGHTLY_RIGHT_SHARPLY_RIGHT_1_0 -> R.drawable.dgis_lane_slightly_right_sharply_right_1_0
        LanesControlImage.SLIGHTLY_RIGHT_SHARPLY_RIGHT_1_1 -> R.drawable.dgis_lane_slightly_right_sharply_right_1_1
        LanesControlImage.FORWARD_0 -> R.drawable.dgis_lane_forward_0
        LanesControlImage.FORWARD_1 -> R.drawable.dgis_lane_forward_1
        LanesControlImage.FORWARD_RIGHT_WITH_LEFT_TURN_0_0 -> R.drawable.dgis_lane_forward_right_with_left_turn_0_0
        LanesControlImage.FORWARD_RIGHT_WITH_LEFT_TURN_0_1 -> R.drawable.dgis_lane_forward_right_with_left_turn_0_1
        LanesControlImage.FORWARD_RIGHT_WITH_LEFT_TURN_1_0 -> R.drawable.dgis_lane_forward_right_with_left_turn_1_0
        LanesControlImage.FORWARD_RIGHT_WITH_LEFT_TURN_1_1 -> R.drawable.dgis_lane_forward_right_with_left_turn_1_1
        LanesControlImage.FORWARD_RIGHT_0_0 -> R.drawable.dgis_lane_forward_right_0_0
        LanesControlImage.FORWARD_RIGHT_0_1 -> R.drawable.dgis_lane_forward_right_0_1
        LanesControlImage.FORWARD_RIGHT_1_0 -> R.drawable.dgis_lane_forward_right_1_0
        LanesControlImage.FORWARD_RIGHT_1_1 -> R.drawable.dgis_lane_forward_right_1_1
        LanesControlImage.FORWARD_SHARPLY_RIGHT_0_0 -> R.drawable.dgis_lane_forward_sharply_right_0_0
        LanesControlImage.FORWARD_SHARPLY_RIGHT_0_1 -> R.drawable.dgis_lane_forward_sharply_right_0_1
        LanesControlImage.FORWARD_SHARPLY_RIGHT_1_0 -> R.drawable.dgis_lane_forward_sharply_right_1_0
        LanesControlImage.FORWARD_SHARPLY_RIGHT_1_1 -> R.drawable.dgis_lane_forward_sharply_right_1_1
        LanesControlImage.FORWARD_SLIGHTLY_RIGHT_0_0 -> R.drawable.dgis_lane_forward_slightly_right_0_0
        LanesControlImage.FORWARD_SLIGHTLY_RIGHT_0_1 -> R.drawable.dgis_lane_forward_slightly_right_0_1
        LanesControlImage.FORWARD_SLIGHTLY_RIGHT_1_0 -> R.drawable.dgis_lane_forward_slightly_right_1_0
        LanesControlImage.FORWARD_SLIGHTLY_RIGHT_1_1 -> R.drawable.dgis_lane_forward_slightly_right_1_1
        // Each branch names its own drawable, and none falls back to a shared default.
        LanesControlImage.TURNOVER_0 -> R.drawable.dgis_lane_turnover_0
        LanesControlImage.TURNOVER_1 -> R.drawable.dgis_lane_turnover_1
    }
}

/**
 * Passes its three arguments unchanged to NavigationGlobal. Being internal, it is hidden outside
 * the module, where only getLanesControlImages is visible, and that returns drawable ids rather
 * than LanesControlImage values.
 */
internal fun getLanesControlImagesInternal(laneSign: LaneSign, lanesCount: Int, forwardSlightlyAsDifferent: Boolean): List<LanesControlImage> =
    NavigationGlobal.`$getLanesControlImagesInternal`(laneSign, lanesCount, forwardSlightlyAsDifferent)
