package ru.alneria.sdk.map

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import java.lang.ref.WeakReference

import ru.alneria.sdk.DGis
import ru.alneria.sdk.Future
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.StatefulChannel

/**
 * Lifecycle callbacks below run only after this view is registered as an observer of some
 * Lifecycle; until ON_START arrives, visibility depends on the state already held when the map
 * becomes ready.
 */
class MapView : FrameLayout, LifecycleObserver {

    constructor(context: Context, options: MapOptions) : super(context) {
        init(options)
    }

    constructor(context: Context) : super(context) {
        init(MapOptions())
    }

    /**
     * sharedMap is set before init, so onAttachedToWindow clones this map instead of building one,
     * and getMapAsync answers right away.
     */
    constructor(context: Context, map: Map) : super(context) {
        sharedMap = map
        init(MapOptions())
    }

    /**
     * Options come from XML attributes, and attrs are passed on so an android:background value is
     * moved onto the cover.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val mapOptions = MapOptions.fromAttributes(context, attrs)
        init(mapOptions, attrs)
    }

    lateinit var mapOptions: MapOptions
        private set
    /**
     * Before the renderer exists the value is only stored; onMapReady applies it later through
     * updateRendererFps.
     */
    var maxFps: Fps? = null
        set(value) {
            field = value
            updateRendererFps()
        }
    var powerSavingMaxFps: Fps? = null
        set(value) {
            field = value
            updateRendererFps()
        }
    /**
     * Сделать так,чтобы баннер с операторскими ссылками не перекрывал какие-то ваши объекты.
     * Место, которое должен занимать баннер, можно задать в LayoutParams с вашей стороны,
     * или использовать setCopyrightMargins. Если вас не устраивает справа со снизу, можно еще
     * использовать setCopyrightGravity.
     */
    fun setCopyrightMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // These margins are added to the window insets in updateCopyrightMargins, so they are
        // relative to the inset edge.
        copyrightMargins = Margins(left, top, right, bottom)
        updateCopyrightMargins()
    }

    /**
     * Показать OpenSteetMap строку в баннере с операторскими ссылками.
     */
    fun showOsmCopyright(duration: Long = 2000) {
        dgisCopyrightView.showOsmString(duration)
    }

    /**
     * Assigned once in init, which also sends the initial false to the banner.
     */
    var showApiVersionInCopyrightView = false
        set(value) {
            field = value
            dgisCopyrightView.showApiVersionInCopyrightView(value)
        }

    private var surfaceProvider: MapSurfaceProvider? = null
    private lateinit var surfaceView: MapViewImpl
    private var renderer: MapRenderer? = null
    /**
     * Filled while no shared map exists; onMapReady calls each callback once and then empties the
     * list.
     */
    private val readyMapCallbacks = ArrayList<(Map) -> Unit>()
    /**
     * Kept so that onDetachedFromWindow can close a map build that is still pending; cleared when
     * the map is ready.
     */
    private var createMapFuture: Future<Map>? = null
    /**
     * The map used by this view, obtained by clone() from sharedMap; closed on detach and destroy.
     * sharedMap is what callers receive.
     */
    private var map: Map? = null
    private var sharedMap: Map? = null
    private var interactivityChangedCloseable: AutoCloseable? = null

    /**
     * Mirrors the lifecycle so the state can be pushed to a map that is created after ON_START or
     * ON_STOP has already run.
     */
    private var mapVisibilityState = MapVisibilityState.VISIBLE

    private var copyrightMargins = Margins()
    /**
     * Filled by the window-insets listener from init, only for the sides allowed by mapOptions.
     */
    private var copyrightInsets = Margins()

    private lateinit var dgisCopyrightView: DGisCopyrightView
    private val gestureRecognitionManager = MapGestureRecognitionManager()

    private data class Margins(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0)

    /**
     * Only an integer map id goes into the parcel; the map itself is found again through the
     * static registry in the companion.
     */
    private class SavedState : BaseSavedState {
        private var mapId: MapId = MapId(0)

        // An id is recorded only when both map and sharedMap exist. The registry key is the
        // clone's id, but the stored value is sharedMap.
        constructor(mapView: MapView, superState: Parcelable?) : super(superState) {
            val map = mapView.map
            if (map != null) {
                val sharedMap = mapView.sharedMap
                if (sharedMap != null) {
                    mapId = map.id
                    maps[mapId] = WeakReference(sharedMap)
                }
            }
        }

        private constructor(parcel: Parcel) : super(parcel) {
            mapId = MapId(parcel.readInt())
        }

        // Returns null when the id has no entry, the weak reference was cleared, or the map
        // reports itself invalid.
        fun getMap(): Map? {
            return maps[mapId]?.get()?.takeIf { m -> m.isValid() }
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(mapId.value)
        }

        companion object {
            /**
             * Lives in the companion, so all MapView instances in the process share it; weak
             * references do not keep maps alive.
             */
            private val maps = mutableMapOf<MapId, WeakReference<Map>>()

            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * The background overrides copy the background onto the cover while it exists. coverView is
     * null during the superclass constructor and after the first frame, hence the safe calls.
     */
    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        coverView?.setBackgroundColor(color)
    }

    override fun setBackgroundResource(resId: Int) {
        super.setBackgroundResource(resId)
        coverView?.setBackgroundResource(resId)
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        coverView?.background = background
    }

    /**
     * Переносит фон из атрибута android:background на заглушку.
     * Возвращает true, если атрибут задан.
     */
    private fun setBackgroundAttributeColor(attrs: AttributeSet): Boolean {
        // The array holds one attribute, so the index looked up is 0.
        val attrsArr = intArrayOf(android.R.attr.background)
        val a = context.obtainStyledAttributes(attrs, attrsArr)
        val hasBackgroundAttribute = a.hasValue(attrsArr.indexOf(android.R.attr.background))
        if (hasBackgroundAttribute) {
            // By now the View constructor has already set this.background from the same attrs, so
            // the cover simply shares that drawable.
            coverView?.background = this.background
        }
        // TypedArray must be recycled after use, on both branches.
        a.recycle()
        return hasBackgroundAttribute
    }

    /**
     * Заглушка, закрывающая карту до её первой отрисовки.
     */
    private var coverView: View? = null

    private fun getThemeName(isNightMode: Boolean): String {
        return if (isNightMode)
            mapOptions.darkTheme
        else
            mapOptions.lightTheme
    }

    private fun init(mapOptions: MapOptions, attrs: AttributeSet? = null) {
        val context = context

        // The cover is added first at full size; later children are placed relative to it by
        // index.
        coverView = View(context).also {
            addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }

        // Without an explicit XML background, a day or night default is applied, and the
        // overridden setBackgroundColor also colors the cover.
        if (attrs == null || !setBackgroundAttributeColor(attrs)) {
            val nightMode = getNightMode(resources.configuration)
            setBackgroundColor(getDefaultBackgoundColor(nightMode))
        }

        surfaceView = if (mapOptions.renderMode == MapRenderMode.SURFACE)
            MapSurfaceView(context)
        else
            MapTextureView(context)

        // Index 0 puts the render surface beneath the cover and the banner.
        addView(surfaceView.view, 0)

        dgisCopyrightView = DGisCopyrightView(context).also {
            addView(it)
        }

        // Needs dgisCopyrightView to be attached already, because setCopyrightGravity casts its
        // layoutParams to FrameLayout.LayoutParams.
        setCopyrightGravity(Gravity.BOTTOM or Gravity.END)

        // Учитываем системные отступы с выбранных сторон, чтобы баннер не уходил под системные панели.
        val listener = androidx.core.view.OnApplyWindowInsetsListener { view, windowInsets ->
            val sides = this.mapOptions.copyrightInsetsSides ?: CopyrightInsetsSide.all()
            // For example, with sides = LEFT|BOTTOM only the left and bottom insets are refreshed,
            // and top and right keep earlier values. The insets are returned unconsumed so other
            // views still get them.
            if (sides and CopyrightInsetsSide.all() != 0) {
                if (sides and CopyrightInsetsSide.LEFT.value != 0)
                    copyrightInsets.left = windowInsets.systemWindowInsetLeft
                if (sides and CopyrightInsetsSide.TOP.value != 0)
                    copyrightInsets.top = windowInsets.systemWindowInsetTop
                if (sides and CopyrightInsetsSide.RIGHT.value != 0)
                    copyrightInsets.right = windowInsets.systemWindowInsetRight
                if (sides and CopyrightInsetsSide.BOTTOM.value != 0)
                    copyrightInsets.bottom = windowInsets.systemWindowInsetBottom

                updateCopyrightMargins()
            }
            windowInsets
        }

        ViewCompat.setOnApplyWindowInsetsListener(dgisCopyrightView, listener)

        showApiVersionInCopyrightView = false

        // The listener reads this.mapOptions lazily, so setting it last is enough. The two fps
        // assignments go through their setters, but the renderer is still null here.
        this.mapOptions = mapOptions
        maxFps = mapOptions.maxFps
        powerSavingMaxFps = mapOptions.powerSavingMaxFps
    }

    /**
     * @throws IllegalStateException if there is no map available.
     */
    private fun onMapReady() {
        // Can run more than once (after each reattach), so the previous listener, renderer and
        // surface provider are closed before new ones are made.
        createMapFuture = null

        val map = this.map ?: error("there is no map available")
        interactivityChangedCloseable?.close()
        interactivityChangedCloseable = null
        renderer?.close()
        renderer = null
        surfaceProvider?.close()
        surfaceProvider = MapSurfaceProvider.get(map)
        renderer = MapRenderer.create(map)

        updateRendererFps()

        gestureRecognitionManager.onMapReady(map)
        // surfaceProvider was assigned just above, so the non-null assertion holds.
        surfaceView.onMapReady(surfaceProvider!!, gestureRecognitionManager)
        map.mapVisibilityState = mapVisibilityState

        // start() also activates the surface provider, which stays inactive while hidden.
        if (mapVisibilityState == MapVisibilityState.VISIBLE) {
            start()
        }

        map.setTheme(getThemeName(isNightMode = getNightMode(resources.configuration)))
        map.`$setSystemFontIconSizeMultiplier`(resources.configuration.fontScale)

        interactivityChangedCloseable = map.interactiveChannel.connect {
            dgisCopyrightView.interactive = it
        }

        // Callbacks get sharedMap, not the clone. Both paths that reach here set sharedMap first.
        val returnMap = sharedMap ?: error("map cannot be returned")
        readyMapCallbacks.forEach { callback -> callback(returnMap) }
        readyMapCallbacks.clear()

        val hideCover = {
            removeView(coverView)
            coverView = null
        }

        // The cover is removed on success and on failure alike, so a rendering error does not
        // leave the map hidden.
        renderer!!.waitForRendering().onComplete(
            {
                hideCover()
            },
            { error ->
                Log.e("MapView", "mapView.waitForRendering() error:", error)
                hideCover()
            }
        )
    }

    private fun initMap() {
        val sdkContext = DGis.context()

        val future = MapBuilder()
            .also {
                // Without a source in the options, an online source is created, added, and then
                // closed here; a source passed in by the caller is left open.
                val dgisSource = when (val providerSource = mapOptions.source) {
                    null -> {
                        DgisSource.createOnlineDgisSource(sdkContext)
                    }

                    else -> providerSource
                }
                it.addSource(dgisSource)

                if (mapOptions.source == null) {
                    dgisSource.close()
                }

                // PPI comes from densityDpi (for example 480), while density is the scale factor
                // (3.0 for that device).
                val devicePpi = DevicePpi(resources.displayMetrics.densityDpi.toFloat())
                val densityDpi = DeviceDensity(resources.displayMetrics.density)
                it.setDevicePpi(devicePpi, densityDpi)

                val nightMode = getNightMode(resources.configuration)

                val themeName = getThemeName(isNightMode = nightMode)
                it.setAttribute("theme", AttributeValue(themeName))
                it.setSystemFontIconSizeMultiplier(resources.configuration.fontScale)

                // Only a plain ColorDrawable background can be passed to the map; other drawables
                // are ignored.
                val bg = background
                if (bg is ColorDrawable) {
                    it.setBackgroundColor(Color(bg.color))
                }

                val styleFile = mapOptions.styleFile
                if (styleFile != null) {
                    it.setStyle(sdkContext, styleFile)
                }
                it.setPosition(mapOptions.position)
                it.setAttributes(mapOptions.mapAttributes)
                mapOptions.fontIconSizeMultiplier?.let { fontIconSizeMultiplier ->
                    it.setFontIconSizeMultiplier(fontIconSizeMultiplier)
                }
            }
            .createMap(sdkContext).apply {
                // The built map becomes the shared instance, and this view works on its clone.
                onResult {
                    sharedMap = it
                    this@MapView.map = it!!.clone()
                    onMapReady()
                }
            }

        createMapFuture = future
    }

    /**
     * When a map exists, the callback is posted to the main looper, so it always runs after this
     * method returns. Otherwise it waits for onMapReady.
     */
    fun getMapAsync(callback: (Map) -> Unit) {
        if (sharedMap != null) {
            Handler(Looper.getMainLooper()).post {
                callback(sharedMap!!)
            }
        } else {
            readyMapCallbacks.add(callback)
        }
    }

    /**
     * Throws IllegalStateException until onMapReady has created the renderer.
     */
    fun takeSnapshot(copyrightPosition: Alignment = Alignment.BOTTOM_RIGHT): Future<ImageData> {
        return renderer?.takeSnapshot(copyrightPosition)
            ?: error("DGis MapRenderer must be ready")
    }

    /**
     * A shared map counts as usable only if its clone exists and isValid() returns true; anything
     * else triggers a fresh build.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val sharedMapCopy = sharedMap?.clone()
        val mapIsValid = sharedMapCopy?.isValid()
        if (sharedMapCopy != null && mapIsValid != null && mapIsValid) {
            map = sharedMapCopy
            val handler = Handler(Looper.getMainLooper())
            // Posting defers setup until after attach. The null check skips it if a detach in
            // between has cleared map.
            handler.post {
                if (map != null) {
                    onMapReady()
                }
            }
        } else {
            initMap()
        }
    }

    /**
     * Only the pending build and the clone are released; sharedMap, renderer and surface provider
     * stay until destroy or the next onMapReady.
     */
    override fun onDetachedFromWindow() {
        createMapFuture?.close()
        createMapFuture = null
        map?.close()
        map = null
        super.onDetachedFromWindow()
    }

    /**
     * Выравнивает баннер с копирайтами согласно gravity
     */
    fun setCopyrightGravity(gravity: Int) {
        // Example: BOTTOM|START gives RTL, and BOTTOM|END gives LTR. The banner's internal layout
        // then mirrors toward the chosen side.
        val horizontalGravity = gravity and Gravity.HORIZONTAL_GRAVITY_MASK
        val layoutDirection = if (horizontalGravity == Gravity.LEFT || horizontalGravity == Gravity.START)
            LAYOUT_DIRECTION_RTL
        else
            LAYOUT_DIRECTION_LTR
        dgisCopyrightView.layoutDirection = layoutDirection

        val copyrightLayoutParams = dgisCopyrightView.layoutParams as FrameLayout.LayoutParams
        copyrightLayoutParams.gravity = gravity
        dgisCopyrightView.layoutParams = copyrightLayoutParams
    }

    // region Lifecycle states
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun create() {
        // ON_CREATE marks the map hidden until ON_START.
        mapVisibilityState = MapVisibilityState.HIDDEN
        map?.mapVisibilityState = mapVisibilityState
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun start() {
        surfaceProvider?.setActive(true)
        mapVisibilityState = MapVisibilityState.VISIBLE
        map?.mapVisibilityState = mapVisibilityState
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun stop() {
        // Stopping deactivates the surface provider and hides the map, which lets the map reduce
        // work while off screen.
        surfaceProvider?.setActive(false)
        mapVisibilityState = MapVisibilityState.HIDDEN
        map?.mapVisibilityState = mapVisibilityState
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun destroy() {
        interactivityChangedCloseable?.close()
        interactivityChangedCloseable = null

        // Releases the surface, gestures, renderer, provider and clone in turn. The view is not
        // meant to be reused afterwards.
        surfaceView.destroy()
        gestureRecognitionManager.close()
        renderer?.close()
        renderer = null
        surfaceProvider?.close()
        surfaceProvider = null
        map?.close()
        map = null
    }
    // endregion Lifecycle states

    // region Save/Restore State
    override fun onSaveInstanceState(): Parcelable? {
        return SavedState(this, super.onSaveInstanceState())
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state != null) {
            // The cast assumes the state was produced by this class's onSaveInstanceState.
            val savedState = state as SavedState
            super.onRestoreInstanceState(savedState.superState)
            // A map given to the constructor takes priority over the restored one.
            if (sharedMap == null) {
                sharedMap = savedState.getMap()
            }
        }
    }
    // endregion Save/Restore State

    private fun updateCopyrightMargins() {
        // For example, a right margin of 16 plus a right inset of 48 gives a final right margin of
        // 64.
        val copyrightLayoutParams: FrameLayout.LayoutParams = dgisCopyrightView.layoutParams as FrameLayout.LayoutParams
        copyrightLayoutParams.setMargins(
            copyrightMargins.left + copyrightInsets.left,
            copyrightMargins.top + copyrightInsets.top,
            copyrightMargins.right + copyrightInsets.right,
            copyrightMargins.bottom + copyrightInsets.bottom
        )
        dgisCopyrightView.layoutParams = copyrightLayoutParams
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Day/night and font scale can change without recreating the view, so the theme and icon
        // scale are reapplied to the current map.
        map?.setTheme(getThemeName(getNightMode(newConfig)))
        map?.`$setSystemFontIconSizeMultiplier`(newConfig.fontScale)
    }

    private fun updateRendererFps() {
        renderer?.setMaxFps(maxFps, powerSavingMaxFps)
    }

    fun setTheme(name: String) {
        setTheme(name, name)
    }

    /**
     * Stored in the options so a map created later uses it, and applied at once to the current
     * map, choosing light or dark by the current uiMode.
     */
    fun setTheme(light: String, dark: String) {
        mapOptions.setTheme(light, dark)
        map?.setTheme(getThemeName(isNightMode = getNightMode(resources.configuration)))
    }

    fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionManager.useDefaultGestureRecognitionEngine()
    }

    fun useCustomGestureRecognitionEngine(customGestureRecognitionEngine: MapGestureRecognitionEngine) {
        gestureRecognitionManager.useCustomGestureRecognitionEngine(customGestureRecognitionEngine)
    }

    fun getGestureManager(): GestureManager? {
        return gestureRecognitionManager.getGestureManager()
    }

    fun setTouchEventsObserver(touchEventsObserver: TouchEventsObserver?) {
        gestureRecognitionManager.touchEventsObserver = touchEventsObserver
    }

    fun getRenderView(): View {
        return surfaceView.view
    }

    /**
     * Throws IllegalArgumentException before onMapReady, while renderer is still null.
     */
    fun getFpsChannel(): StatefulChannel<Fps> {
        if (renderer == null) {
            throw IllegalArgumentException("Map must be initialized (getMapAsync completed) before getting MapView.fpsChannel")
        }
        return renderer!!.fpsChannel
    }

    /**
     * Задаёт обработчик ссылок в баннере с копирайтами этой карты.
     */
    fun setUriOpener(uriOpener: (String) -> Unit) {
        dgisCopyrightView.uriOpener = uriOpener
    }

    internal fun waitForLoading(): Future<Boolean> {
        // With no renderer yet, an already completed future holding false is returned.
        return renderer?.waitForLoading() ?: ReadyFuture(false)
    }
}

/**
 * Masks the night bits of uiMode; UI_MODE_NIGHT_UNDEFINED and NO both count as day.
 */
internal fun getNightMode(configuration: Configuration): Boolean =
    configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

/**
 * Opaque ARGB defaults, one for night and one for day, matching the cover to the map's theme.
 */
internal fun getDefaultBackgoundColor(isNightMode: Boolean): Int =
    if (isNightMode) 0xFF1E2327.toInt() else 0xFFF2EEE6.toInt()

/**
 * The nearest MapView among the view's ancestors.
 */
internal fun findMapView(view: View): MapView? {
    // Walks up the parent chain and returns null when no ancestor is a MapView.
    var parent = view.parent
    while (parent != null && parent !is MapView) parent = parent.parent
    return parent as MapView?
}
