/*
 * Wraps a native map source built from a Context and a RouteEditor. Each read of objects fetches a
 * fresh list from native code, and setRoutesVisible is a direct native call.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.routing.RouteEditor

class RouteEditorSource: Source {
   
   @Suppress("UNUSED")
   constructor(handle: Long) : super(handle) {}
   
   constructor(context: Context, routeEditor: RouteEditor) : super(0) { _constructor(context, routeEditor) }
   
   private external fun _constructor(context: Context, routeEditor: RouteEditor)
   private external fun _objects(): List<RouteMapObject>
   
   external fun setRoutesVisible(visible: Boolean)
   
   val objects: List<RouteMapObject>
      get() { return _objects() }
}
