/*
 * Common base of this package's events; it passes the native pointer on to NativeObject.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.NativeObject;

public class Event extends NativeObject {
    public Event(long nativePtr) {
        super(nativePtr);
    }
}
