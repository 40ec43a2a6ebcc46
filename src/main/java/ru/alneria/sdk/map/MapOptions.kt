/*
 * Holds the settings a map is created with and a factory that fills them from XML layout
 * attributes. `fromAttributes` starts from a fresh instance's defaults and overrides each camera
 * component only when its attribute is present. It sets the optional numeric fields only when
 * their attribute exists, and applies themes in a fixed order so specific themes win. Setting
 * `renderMode` can also fill `maxFps`, so the order of assignments matters.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet

import ru.alneria.sdk.DGis
import ru.alneria.sdk.File
import ru.alneria.sdk.R
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

class MapOptions {

    var source: Source? = null

    var position: CameraPosition = CameraPosition(
        GeoPoint(55.740444, 37.619524),
        Zoom(9.0f)
    )

    var lightTheme: String = "day"

    var darkTheme: String = "night"

    /**
     * These nullable fields stay null until a caller or `fromAttributes` assigns them.
     */
    var fontIconSizeMultiplier: Float? = null

    var copyrightInsetsSides: Int? = null

    var maxFps: Fps? = null

    var powerSavingMaxFps: Fps? = null

    /**
     * Choosing TEXTURE while `maxFps` is null sets it to Fps(60). An existing `maxFps` is kept,
     * and switching back to SURFACE does not clear it. Assigning `maxFps` after `renderMode`
     * replaces the 60.
     */
    var renderMode: MapRenderMode = MapRenderMode.SURFACE
        set(value) {
            field = value
            if (value == MapRenderMode.TEXTURE && maxFps == null) {
                maxFps = Fps(60)
            }
        }

    var styleFile: File? = null

    /**
     * The reference is fixed but the map is mutable: callers add entries directly, and a duplicate
     * key replaces the earlier value.
     */
    val mapAttributes = mutableMapOf<String, AttributeValue>()

    fun setTheme(theme: String) {
        // Uses one name for both the light and the dark theme.
        setTheme(theme, theme)
    }

    fun setTheme(light: String, dark: String) {
        this.lightTheme = light
        this.darkTheme = dark
    }

    companion object {
        @JvmStatic
        fun fromAttributes(context: Context, attrs: AttributeSet): MapOptions {
            val mapOptions = MapOptions()
            // Destructures the default position into point, zoom, tilt and bearing; these serve as
            // fallbacks for any attribute the layout leaves out.
            val (point, zoom, tilt, bearing) = mapOptions.position
            val arr = context.theme.obtainStyledAttributes(attrs, R.styleable.DGisMapView, 0, 0)
            // Attributes are read as Float, so latitude and longitude pass through `toFloat` and
            // back to Double. Even the defaults return at float precision: 55.740444 becomes the
            // nearest Float value, not the exact Double.
            val position = CameraPosition(
                GeoPoint(
                    arr.getFloat(
                        R.styleable.DGisMapView_dgis_cameraTargetLat,
                        point.latitude.value.toFloat()
                    ).toDouble(),
                    arr.getFloat(
                        R.styleable.DGisMapView_dgis_cameraTargetLng,
                        point.longitude.value.toFloat()
                    ).toDouble()
                ),
                Zoom(arr.getFloat(R.styleable.DGisMapView_dgis_cameraZoom, zoom.value)),
                Tilt(arr.getFloat(R.styleable.DGisMapView_dgis_cameraTilt, tilt.value)),
                Arcdegree(arr.getFloat(R.styleable.DGisMapView_dgis_cameraBearing, bearing.value.toFloat()).toDouble()),
            )
            mapOptions.position = position
            // The `hasValue` check leaves the field null when the attribute is absent, instead of
            // storing the 1.0f fallback.
            if (arr.hasValue(R.styleable.DGisMapView_dgis_fontIconSizeMultiplier)) {
                mapOptions.fontIconSizeMultiplier = arr.getFloat(
                    R.styleable.DGisMapView_dgis_fontIconSizeMultiplier,
                    1.0f
                )
            }
            if (arr.hasValue(R.styleable.DGisMapView_dgis_copyrightInsetsSides)) {
                mapOptions.copyrightInsetsSides = arr.getInt(
                    R.styleable.DGisMapView_dgis_copyrightInsetsSides,
                    0
                )
            }
            // The asset is resolved with `DGis.context()`, not the context passed to this method.
            arr.getString(R.styleable.DGisMapView_dgis_styleAsset)?.let { styleFileAsset ->
                mapOptions.styleFile = File.fromAsset(DGis.context(), styleFileAsset)
            }
            // Order matters: `dgis_theme` sets both themes first, then `dgis_lightTheme` and
            // `dgis_darkTheme` override one side each. For example, theme="a" with darkTheme="b"
            // gives light "a" and dark "b".
            arr.getString(R.styleable.DGisMapView_dgis_theme)?.let { string ->
                mapOptions.setTheme(string)
            }
            arr.getString(R.styleable.DGisMapView_dgis_lightTheme)?.let { string ->
                mapOptions.lightTheme = string
            }
            arr.getString(R.styleable.DGisMapView_dgis_darkTheme)?.let { string ->
                mapOptions.darkTheme = string
            }
            // Recycles the typed array once every attribute has been read; no reads may follow
            // this call.
            arr.recycle()
            return mapOptions
        }
    }
}
