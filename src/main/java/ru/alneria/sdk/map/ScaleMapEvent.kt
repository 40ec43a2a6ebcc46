package ru.alneria.sdk.map

/**
 * Map scaling event description.
 */
public class ScaleMapEvent : Event {
    public constructor(ptr: Long) : super(ptr)

    /**
     * @property zoomDelta The amount of scaling in units of zoom.
     * @property scalingCenter The scaling center.
     */
    public constructor(zoomDelta: Float, scalingCenter: ScreenPoint? = null) : this(0L) {
        // Same order as the other map classes: first the 0L handle, then the native _constructor
        // with both values.
        this._constructor(zoomDelta, scalingCenter)
    }

    public val zoomDelta: Float
        get() = this._zoomDelta()

    /**
     * Nullable. The constructor's default for it is null.
     */
    public val scalingCenter: ScreenPoint?
        get() = this._scalingCenter()

    private external fun _constructor(zoomDelta: Float, scalingCenter: ScreenPoint?)

    private external fun _zoomDelta(): Float

    private external fun _scalingCenter(): ScreenPoint?
}
