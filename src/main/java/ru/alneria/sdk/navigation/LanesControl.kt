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
    private val lanesView: LinearLayout

    init {
        inflate(context, R.layout.dgis_navigator_lanes_control, this)
        lanesView = findViewById(R.id.dgisNavigatorLanes)
        lanesView.visibility = View.INVISIBLE
    }

    private fun updateUi(model: Model, laneSignIndex: Int?, state: State) {
        // Old lane images are cleared before any early return below.
        lanesView.removeAllViews()
        if (laneSignIndex == null) return
        val laneSigns = model.routeInfo.laneSigns
        // An index outside laneSigns draws nothing.
        if (laneSignIndex < 0 || laneSignIndex >= laneSigns.size) return

        val isInFreeRoamState = isFreeRoamState(state) ?: return
        val laneDrawables = getLanesControlImages(laneSigns[laneSignIndex], 6, isInFreeRoamState)
        for (lane in laneDrawables) {
            val imageView = ImageView(context).apply {
                setImageResource(lane)
            }
            lanesView.addView(imageView)
        }
        // The control is INVISIBLE when there are no lanes, so it keeps its layout space.
        lanesView.visibility = if (laneDrawables.isNotEmpty()) View.VISIBLE else View.INVISIBLE
    }

    override fun attachToModel(model: Model) {
        // Either channel triggers a redraw and reads the other value from the model, so each
        // update uses the latest index and state.
        closeables += listOf(
            model.laneSignIndexChannel.connect { index -> updateUi(model, index?.toInt(), model.state) },
            model.stateChannel.connect { state -> updateUi(model, model.laneSignIndex?.toInt(), state) },
        )
    }
}
