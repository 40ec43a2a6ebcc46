package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Отрисовщик карты в поверхность, выданную MapSurfaceProvider.
 */
class MapRenderer internal constructor(handle: Long) : NativeObject(handle) {
    private external fun _fpsChannel(): StatefulChannel<Fps>

    /**
     * A null cap means no limit; the power-saving cap applies while the device saves power.
     */
    external fun setMaxFps(maxFps: Fps?, powerSavingMaxFps: Fps?)

    /**
     * Completes once the first frame is drawn.
     */
    external fun waitForRendering(): Future<Unit>

    /**
     * Completes with true once the map data on screen is loaded.
     */
    external fun waitForLoading(): Future<Boolean>

    external fun takeSnapshot(copyrightPosition: Alignment): Future<ImageData>

    val fpsChannel: StatefulChannel<Fps>
        get() = _fpsChannel()

    companion object {
        @JvmStatic external fun create(map: Map): MapRenderer
    }
}
