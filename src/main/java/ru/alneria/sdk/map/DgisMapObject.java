/*
 * Map object whose only extra data is a directory object id, fetched by a native call.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.directory.DirectoryObjectId;

public final class DgisMapObject extends MapObject {
    private native DirectoryObjectId _id();

    public final DirectoryObjectId getId() {
        return _id();
    }

    public DgisMapObject(long nativePtr) {
        super(nativePtr);
    }
}
