/*
 * Wraps a native handle stored as a Long. The handle is released once, either by an explicit
 * close() or at finalization. A value of zero marks a released handle.
 */
package ru.alneria.sdk

open class NativeObject constructor(
    @Keep
    private var nativePtr: Long

) : AutoCloseable {
    companion object {
        @JvmStatic private external fun clone(nativePtr: Long) : Long
        @JvmStatic private external fun close(nativePtr: Long)
        @JvmStatic private external fun getValue(nativePtr: Long): Long
    }

    internal fun cloneNativePtr(): Long {
        return clone(this.nativePtr)
    }

    override fun close() {
        val oldPtr: Long
        synchronized(this)
        {
            // The handle is read and zeroed under the lock, so concurrent close() calls release it
            // at most once. The native release itself runs outside the lock.
            oldPtr = nativePtr
            nativePtr = 0
        }
        if (oldPtr != 0L)
            close(oldPtr)
    }

    override fun equals(other: Any?): Boolean {
        return this === (other) || javaClass == (other?.javaClass) && getValue(this.nativePtr) == getValue((other as NativeObject).nativePtr)
    }

    protected fun finalize(){
        close()
    }

    override fun hashCode(): Int {
        return getValue(this.nativePtr).hashCode()
    }

    fun isValid(): Boolean {
        return this.nativePtr != 0L
    }
}
