/*
 * Wraps a native object manager for one Map: simple objects are added and removed singly, in lists
 * or all at once, and withClustering builds a manager with clustering settings.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

class MapObjectManager(nativePtr: Long) : NativeObject(nativePtr) {

    constructor(map: Map) : this(0L) {
        _constructor(map)
    }

    private external fun _constructor(map: Map)

    external fun addObject(obj: SimpleMapObject)

    external fun addObjects(objects: List<@JvmSuppressWildcards SimpleMapObject>)

    external fun clusteringObjects(position: CameraPosition): List<MapObject>

    external fun removeAll()

    /**
     * Takes removals and additions in one call rather than two.
     */
    external fun removeAndAddObjects(removed: List<@JvmSuppressWildcards SimpleMapObject>, added: List<@JvmSuppressWildcards SimpleMapObject>)

    external fun removeObject(obj: SimpleMapObject)

    external fun removeObjects(objects: List<@JvmSuppressWildcards SimpleMapObject>)

    companion object {
        @JvmStatic
        external fun withClustering(map: Map, pixel: LogicalPixel, zoom: Zoom, renderer: SimpleClusterRenderer): MapObjectManager
    }
}
