package ru.alneria.sdk.map

import android.widget.ImageButton

/**
 * Applies the enabled state to the zoom button view and releases the button when it gets disabled.
 */
internal class AttachButtonCallback(
    private val view: ImageButton,
    private val model: ZoomControlModel,
    private val button: ZoomControlButton
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        view.isEnabled = value
        // When a button is disabled, its press is released so the model is not left holding a
        // stale press.
        if (!value) {
            model.setPressed(button, false)
        }
    }
}
