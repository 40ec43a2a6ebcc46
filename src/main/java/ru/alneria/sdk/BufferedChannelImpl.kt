package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Канал c доступом к текущему значению.
 */
public class BufferedChannelImpl<T : Any> internal constructor(nativePtr: Long) :
    ChannelImpl<T>(nativePtr), BufferedChannel<T> {
    /**
     * While nobody is connected, this is the only source of the value.
     */
    private external fun getValueNative(): T
    private var _value: T? = null

    @Synchronized
    override fun addValue(value: T) {
        _value = value;
        super.addValue(value)
    }

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        // Checked before super.connect, so only a later subscriber gets the cached value at once,
        // delivered on its own executor.
        val connected = isConnected()
        val connection = super<ChannelImpl>.connect(executor, callback)
        if (connected) {
            _value?.let { v -> executor.execute { callback(v) } }
        }
        return connection
    }

    /**
     * While connected, this returns the last pushed value, if any, instead of calling native code.
     */
    override val value: T @Synchronized get() = if (isConnected()) {
        _value ?: getValueNative()
    } else getValueNative()
}
