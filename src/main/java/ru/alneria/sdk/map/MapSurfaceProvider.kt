/*
 * Native handle through which a view passes its drawing surface to a map. `get` obtains it for a
 * given Map, and the view then sets, resizes, destroys or activates the surface.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

class MapSurfaceProvider internal constructor(handle: Long) : NativeObject(handle) {

	external fun setSurface(
		inSurface: Any,
		inSize: ScreenSize
	)

	external fun resizeSurface(
		inSize: ScreenSize
	)
	external fun destroySurface()
	external fun destroySurfaceAsync(
	): Future<Unit>
	external fun setActive(
		inFlag: Boolean
	)

	companion object {

		@JvmStatic
		external fun get(
			inMap: Map
		): MapSurfaceProvider

	}
}
