/*
 * Owns the gesture recognition engine for one map and decides when it is built. A pending
 * initializer lambda, set to the default at construction, runs only once a map is known, so an
 * engine chosen before onMapReady is built by onMapReady, and one chosen afterwards is built at
 * once. Each initializer closes the previous engine, creates the new adapter and seeds it with the
 * camera's current devicePpi, while the devicePpi channel subscription keeps it updated. close
 * drops the map, the subscription and the engine, after which engine choices are no longer
 * applied.
 */
package ru.alneria.sdk.map

class MapGestureRecognitionManager : AutoCloseable {

    private var gestureRecognitionEngineInitializer: ((Map) -> Unit)? = null

    private var connection: AutoCloseable? = null
    private var map: Map? = null
    private var gestureRecognitionEngine: MapGestureRecognitionEngineAdapter? = null
    var touchEventsObserver: TouchEventsObserver? = null
        set(value) {
            field = value
            gestureRecognitionEngine?.let {
                it.resetRecognitionState()
                it.setTouchEventsObserver(value)
            }
        }

    fun onMapReady(map: Map) {
        this.map = map
        // The connection is kept so close can end the subscription; ppi updates are dropped while
        // no engine exists.
        connection = map.camera.use { camera ->
            camera.devicePpiChannel.connect({ devicePpi ->
                this.gestureRecognitionEngine?.onDevicePpiChanged(devicePpi)
            })
        }

        initializeGestureRecognitionEngine()
    }

    fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionEngineInitializer = makeDefaultEngineInitializer()
        initializeGestureRecognitionEngine()
    }

    fun useCustomGestureRecognitionEngine(customGestureRecognitionEngine: MapGestureRecognitionEngine) {
        gestureRecognitionEngineInitializer = makeCustomEngineInitializer(customGestureRecognitionEngine)
        initializeGestureRecognitionEngine()
    }

    override fun close() {
        map = null
        connection?.close()
        closeEngine()
    }

    fun getGestureManager(): GestureManager? {
        return gestureRecognitionEngine?.gestureManager()
    }

    fun getGestureRecognitionEngine(): MapGestureRecognitionEngineAdapter? {
        return this.gestureRecognitionEngine
    }

    /**
     * Leaves gestureRecognitionEngine null, so both getters return null until a new engine is
     * built.
     */
    private fun closeEngine() {
        gestureRecognitionEngine?.close()
        gestureRecognitionEngine = null
    }

    private fun makeDefaultEngineInitializer(): (Map) -> Unit = { map ->
        closeEngine()

        gestureRecognitionEngine = DefaultMapGestureRecognitionEngineAdapter(MapGestureRecognizer(map)).apply {
            setTouchEventsObserver(this@MapGestureRecognitionManager.touchEventsObserver)
            map.camera.use { onDevicePpiChanged(it.devicePpi) }
        }
    }

    private fun makeCustomEngineInitializer(
        customGestureRecognitionEngine: MapGestureRecognitionEngine
    ): (Map) -> Unit = { map ->
        closeEngine()

        gestureRecognitionEngine = CustomGestureRecognitionEngineAdapter(
            MapEventProcessor(map),
            customGestureRecognitionEngine,
        ).apply {
            map.camera.use { onDevicePpiChanged(it.devicePpi) }
        }
    }

    private fun initializeGestureRecognitionEngine() {
        map?.let { map ->
            gestureRecognitionEngineInitializer?.invoke(map)
            // An initializer runs only once
            gestureRecognitionEngineInitializer = null
        }
    }

    init {
        gestureRecognitionEngineInitializer = makeDefaultEngineInitializer()
    }
}
