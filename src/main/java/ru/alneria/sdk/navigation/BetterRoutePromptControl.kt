/*
 * Shows a prompt offering a quicker route, fed by two model channels. durationChannel caches the
 * current route's duration. Each betterRouteChannel emission shows or hides the prompt and writes
 * the saving. The apply and decline buttons send the user's choice back through
 * model.applyBetterRoute. attachToModel relies on the views that init inflates.
 */
package ru.alneria.sdk.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ru.alneria.sdk.Duration
import ru.alneria.sdk.R

/**
 * A prompt that is displayed when there's a better route (route that's
 * quicker to get to your destination) available.
 */
public class BetterRoutePromptControl @JvmOverloads public constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : NavigationControl(context, attrs, defStyleAttr) {
    /**
     * Last value from durationChannel; it stays null until that channel emits, and while null the
     * prompt is hidden.
     */
    private var currentRouteDuration: Duration? = null

    init {
        inflate(context, R.layout.dgis_navigator_better_route_prompt_control, this)

        val contentContainer = findViewById<ConstraintLayout>(R.id.dgisNavigatorBetterRoutePromptControl)
        // Hidden until a better-route emission arrives with both durations known.
        contentContainer.visibility = View.INVISIBLE
    }

    override fun attachToModel(model: Model) {
        closeables += model.durationChannel.connect { duration -> currentRouteDuration = duration }

        val contentContainer = findViewById<ConstraintLayout>(R.id.dgisNavigatorBetterRoutePromptControl)
        closeables += model.betterRouteChannel.connect { betterRouteDuration ->
            if (betterRouteDuration.duration == null || currentRouteDuration == null) {
                contentContainer.visibility = View.INVISIBLE
                return@connect
            }
            contentContainer.visibility = View.VISIBLE

            contentContainer.findViewById<TextView>(R.id.promptBody)
                .apply {
                    // Current 20 minutes and better 15 minutes gives "Save 5 minute(s)".
                    text = "Save ${(currentRouteDuration!! - betterRouteDuration.duration!!).inMinutes} minute(s)"
                }
        }
        // The buttons are bound here because they need the model: the apply button passes true and
        // the decline button passes false.
        findViewById<Button>(R.id.buttonRouteApply)
            .setOnClickListener {
                model.applyBetterRoute(true)
            }
        findViewById<Button>(R.id.buttonRouteDecline)
            .setOnClickListener {
                model.applyBetterRoute(false)
            }
    }
}
