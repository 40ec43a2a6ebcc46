/*
 * Hosts the default navigation controls from one layout and inflates that layout again when the
 * orientation changes. It hides the maneuver and remaining-route controls while the state counts
 * as free roam. defaultState sets their visibility on attachment, and stateChannel updates it
 * after that.
 */
package ru.alneria.sdk.navigation

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import ru.alneria.sdk.R

/**
 * Collection of default navigation controls.
 */
public class DefaultNavigationControls @JvmOverloads public constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NavigationControl(context, attrs, defStyleAttr) {
    /**
     * Orientation the current children were inflated for; null only before the first inflation.
     */
    private var currentOrientation: Int? = null
    private var followRouteSpecificControls = listOf<NavigationControl>()

    /**
     * The default state of the controls.
     */
    public var defaultState: State = State.NAVIGATION
        set(value) {
            // error() throws IllegalStateException, so the value must be set before attachment;
            // onAttachedToWindow is the only place it is read.
            if (isAttachedToWindow)
                error("defaultMode property cannot be set after the view is attached to window!")
            field = value
        }

    init {
        inflateLayout(resources.configuration.orientation)
    }

    private fun inflateLayout(orientation: Int) {
        // The null check makes the first call, from init, always inflate; a repeated orientation
        // does nothing.
        if (currentOrientation == null || currentOrientation != orientation) {
            if (currentOrientation != null)
                // Old children are removed first, otherwise a second copy of the layout would be
                // added.
                removeAllViews()

            inflate(context, R.layout.dgis_default_navigation_controls, this)
            currentOrientation = orientation

            // Rebuilt after each inflation because the old views are gone; mapNotNull drops ids
            // absent from the inflated layout.
            followRouteSpecificControls =
                FOLLOW_ROUTE_SPECIFIC_CONTROL_IDS
                    .mapNotNull { findViewById<NavigationControl>(it) }
        }
    }

    private fun setControlsVisibility(state: State) {
        // A null from isFreeRoamState leaves visibility unchanged.
        val isInFreeRoamState = state.isFreeRoamState() ?: return
        val visibility = if (isInFreeRoamState) View.GONE else View.VISIBLE
        followRouteSpecificControls.forEach { it.visibility = visibility }
    }

    override fun attachToModel(model: Model) {
        closeables += model.stateChannel.connect(::setControlsVisibility)
    }

    override fun onAttachedToWindow() {
        setControlsVisibility(defaultState)
        super.onAttachedToWindow()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        inflateLayout(newConfig.orientation)
    }

    companion object {
        private val FOLLOW_ROUTE_SPECIFIC_CONTROL_IDS = listOf(
            R.id.maneuverControl,
            R.id.remainingRouteInfoControl,
        )
    }
}
