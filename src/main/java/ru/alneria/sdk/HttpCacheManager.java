/*
 * Java wrapper over the HTTP cache, where clearing, reading the current and maximum size and
 * setting the maximum all run in native code; the public size methods only forward to private
 * native ones.
 */
package ru.alneria.sdk;

/**
 * Реализует функции управления HTTP-кэшем.
 */
public final class HttpCacheManager extends NativeObject {
    public HttpCacheManager(long pointer) {
        super(pointer);
    }

    private final native long _getCurrentSize();

    private final native long _getMaxSize();

    private final native void _setMaxSize(long value);

    /**
     * Очищает HTTP-кэш.
     */
    public final native void clear();

    /**
     * Текущий размер HTTP-кэша.
     */
    public final long getCurrentSize() {
        return this._getCurrentSize();
    }

    /**
     * Максимальный размер HTTP-кэша.
     */
    public final long getMaxSize() {
        return this._getMaxSize();
    }

    /**
     * Максимальный размер HTTP-кэша.
     */
    public final void setMaxSize(long value) {
        // No range check is done in Java, so the value goes to native code as given.
        this._setMaxSize(value);
    }
}
