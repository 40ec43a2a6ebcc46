/*
 * Wraps a native object behind a handle. The map constructor passes 0 as the handle and then calls
 * the native _constructor with the map. Each property and onClicked forward straight to a native
 * call.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

class MyLocationControlModel(
    handle: Long
) : NativeObject(handle) {

    constructor(map: Map) : this(0) {
        _constructor(map)
    }

    val isEnabled: Boolean
        get() = _isEnabled()

    val isEnabledChannel: StatefulChannel<Boolean>
        get() = _isEnabledChannel()

    external fun onClicked()

    private external fun _constructor(map: Map)

    private external fun _isEnabled(): Boolean

    private external fun _isEnabledChannel(): StatefulChannel<Boolean>
}
