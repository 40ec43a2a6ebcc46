/*
 * Map object for a search result marker. It exposes its directory id, its marker position and the
 * directory object behind it, each through a native accessor.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.Future;
import ru.alneria.sdk.directory.DirectoryObject;
import ru.alneria.sdk.directory.DirectoryObjectId;
import ru.alneria.sdk.geometry.GeoPointWithElevation;

public final class SearchResultMarkerObject extends MapObject {
    private native Future<DirectoryObject> _directoryObject();
    private native DirectoryObjectId _id();
    private native GeoPointWithElevation _markerPosition();

    /**
     * Returns a Future of DirectoryObject rather than the object itself, and each call invokes the
     * native accessor again.
     */
    public final Future<DirectoryObject> getDirectoryObject() {
        return _directoryObject();
    }
    public final DirectoryObjectId getId() {
        return _id();
    }
    public final GeoPointWithElevation getMarkerPosition() {
        return _markerPosition();
    }

    public SearchResultMarkerObject(long nativePtr) {
        super(nativePtr);
    }
}
