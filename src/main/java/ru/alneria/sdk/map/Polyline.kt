/*
 * Wraps a native polyline object. Every property getter and setter calls a native method directly,
 * so this class keeps no values of its own and each read returns what the native object holds at
 * that moment.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.coordinates.GeoPoint

class Polyline: SimpleMapObject {
   
   @Suppress("UNUSED")
   constructor(handle: Long) : super(handle) {}
   
   /**
    * Passes 0 as the handle to the base class, then _constructor sets up the native state from
    * options; no Kotlin field keeps options.
    */
   constructor(options: PolylineOptions) : super(0) { _constructor(options) }
   
   private external fun _color(): Color
   private external fun _constructor(options: PolylineOptions)
   private external fun _dashedPolylineOptions(): DashedPolylineOptions?
   private external fun _erasedPart(): Double
   private external fun _gradientPolylineOptions(): GradientPolylineOptions?
   private external fun _points(): List<GeoPoint>
   private external fun _setColor(value: Color)
   private external fun _setDashedPolylineOptions(options: DashedPolylineOptions?)
   private external fun _setErasedPart(value: Double)
   private external fun _setGradientPolylineOptions(options: GradientPolylineOptions?)
   private external fun _setPoints(value: List<GeoPoint>)
   private external fun _setWidth(value: LogicalPixel)
   private external fun _width(): LogicalPixel
   
   var color: Color
      get() { return _color() }
      set(value) { _setColor(value) }
   
   /**
    * Null is an allowed value for the dashed and gradient options and is passed unchanged to the
    * native setter.
    */
   var dashedPolylineOptions: DashedPolylineOptions?
      get() { return _dashedPolylineOptions() }
      set(options) { _setDashedPolylineOptions(options) }
   
   var erasedPart: Double
      get() { return _erasedPart() }
      set(value) { _setErasedPart(value) }
   
   var gradientPolylineOptions: GradientPolylineOptions?
      get() { return _gradientPolylineOptions() }
      set(options) { _setGradientPolylineOptions(options) }
   
   var points: List<GeoPoint>
      get() { return _points() }
      set(value) { _setPoints(value) }
   
   var width: LogicalPixel
      get() { return _width() }
      set(value) { _setWidth(value) }
}
