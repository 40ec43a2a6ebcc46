/*
 * Caches the last value pushed through the channel and falls back to the native value when no
 * value is cached or the channel is not connected.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

internal class StatefulChannelImpl<T : Any>(@Keep nativePtr: Long) : ChannelImpl<T>(nativePtr), StatefulChannel<T> {

    private external fun getValueNative(): @Keep T

    private var _value: T? = null

    @Synchronized
    override fun addValue(value: @UnsafeVariance T) {
        _value = value
        super.addValue(value)
    }

    @Synchronized
    override fun connect(executor: Executor, callback: (T)->Unit): AutoCloseable {
        // Connection state is read before subscribing. If isConnected() was already true, the new
        // callback gets the current value at once, on the calling thread rather than the executor.
        val isActive = isConnected()
        val connection = super<ChannelImpl>.connect(executor, callback)
        if (isActive) {
            callback.invoke(value)
        }
        return connection
    }

    override val value: @Keep T
        @Synchronized get() = if (isConnected()) {
            _value ?: getValueNative()
        } else {
            getValueNative()
        }
}
