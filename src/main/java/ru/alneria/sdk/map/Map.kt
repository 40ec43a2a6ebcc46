/*
 * Exposes a native map instance to Kotlin: every property getter and setter forwards to a private
 * external function, so reads always reach native code and nothing is cached on the Kotlin side.
 * Plain properties give the current value, while the paired channel properties let callers follow
 * changes to the font icon size multiplier, interactivity, visibility state and style. Sources are
 * added and removed through external calls and listed through the sources property. Attributes and
 * camera come back as objects that callers in this package close with use after each access.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.BufferedChannel
import ru.alneria.sdk.Channel
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * The native pointer is handed to NativeObject, and all behaviour lives behind the external
 * declarations below.
 */
class Map(nativePtr: Long) : NativeObject(nativePtr) {

    private external fun _attributes(): Attributes

    private external fun _camera(): Camera

    private external fun _fontIconSizeMultiplier(): Float

    private external fun _fontIconSizeMultiplierChannel(): StatefulChannel<Float>

    private external fun _getSources(): List<@JvmSuppressWildcards Source>

    private external fun _id(): MapId

    private external fun _interactive(): Boolean

    private external fun _interactiveChannel(): StatefulChannel<Boolean>

    private external fun _mapVisibilityState(): MapVisibilityState

    private external fun _mapVisibilityStateChannel(): StatefulChannel<MapVisibilityState>

    private external fun _needRedraw(): Channel<Boolean>

    private external fun _setFontIconSizeMultiplier(value: Float)

    private external fun _setInteractive(value: Boolean)

    private external fun _setMapVisibilityState(value: MapVisibilityState)

    private external fun _style(): Style

    private external fun _styleChannel(): BufferedChannel<Style>

    external fun addSource(source: Source)

    /**
     * Returns a Future rather than a list, so the result arrives later; when distance is omitted
     * it is ScreenDistance(0f).
     */
    external fun getRenderedObjects(point: ScreenPoint, distance: ScreenDistance = ScreenDistance(0f)): Future<List<RenderedObjectInfo>>

    external fun `$paint`(visible: Boolean = false)

    external fun `$processEvent`(event: Event)

    external fun removeSource(source: Source)

    external fun resetFontIconSizeMultiplier()

    external fun setStyle(style: Style)

    val attributes: Attributes
        get() = _attributes()

    val camera: Camera
        get() = _camera()

    var fontIconSizeMultiplier: Float
        get() = _fontIconSizeMultiplier()
        set(value) {
            _setFontIconSizeMultiplier(value)
        }

    val fontIconSizeMultiplierChannel: StatefulChannel<Float>
        get() = _fontIconSizeMultiplierChannel()

    val id: MapId
        get() = _id()

    var interactive: Boolean
        get() = _interactive()
        set(value) {
            _setInteractive(value)
        }

    val interactiveChannel: StatefulChannel<Boolean>
        get() = _interactiveChannel()

    var mapVisibilityState: MapVisibilityState
        get() = _mapVisibilityState()
        set(value) {
            _setMapVisibilityState(value)
        }

    val mapVisibilityStateChannel: StatefulChannel<MapVisibilityState>
        get() = _mapVisibilityStateChannel()

    /**
     * Internal, so only code in the same module can watch the redraw channel.
     */
    internal val needRedraw: Channel<Boolean>
        get() = _needRedraw()

    val sources: List<Source>
        get() = _getSources()

    val style: Style
        get() = _style()

    val styleChannel: BufferedChannel<Style>
        get() = _styleChannel()

    external fun `$takeSnapshot`(alignment: Alignment): ImageData
    external fun `$setSystemFontIconSizeMultiplier`(value: Float)
}
