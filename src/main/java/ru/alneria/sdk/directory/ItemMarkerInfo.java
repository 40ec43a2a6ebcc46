/*
 * Pairs a position with a DirectoryObjectId, both read from native code on each call through
 * private native methods; SearchResult.getItemMarkerInfos delivers a list of these through a
 * Future.
 */
package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.geometry.GeoPointWithElevation;

public final class ItemMarkerInfo extends NativeObject {
    public ItemMarkerInfo(long pointer) {
        super(pointer);
    }

    private final native GeoPointWithElevation _geoPoint();

    private final native DirectoryObjectId _objectId();

    public final GeoPointWithElevation getGeoPoint() {
        return this._geoPoint();
    }

    public final DirectoryObjectId getObjectId() {
        return this._objectId();
    }
}
