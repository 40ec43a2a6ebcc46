/*
 * Map object subclass that adds no members beyond its pointer constructor.
 */
package ru.alneria.sdk.map;

public final class MyLocationMapObject extends MapObject {

    public MyLocationMapObject(long nativePtr) {
        super(nativePtr);
    }
}
