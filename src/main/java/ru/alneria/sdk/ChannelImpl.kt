/*
 * Fans each value passed to addValue out to every open connection, which hands it to its own
 * executor. Native delivery starts when the first connection is added and stops once the last one
 * is removed, and every method that touches the list is synchronized on the channel.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

public open class ChannelImpl<T : Any>(private val nativePtr: Long) : Channel<T> {
    private external fun connectNative()
    private external fun disconnectNative()
    private val connections = kotlin.collections.ArrayList<ConnectionImpl<T>>()

    @Synchronized
    open fun addValue(value: T) {
        connections.forEach { connection -> connection.addValue(value) }
    }

    override fun connect(callback: (T) -> Unit): AutoCloseable = connect(defaultExecutor, callback)

    @Synchronized
    override fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable {
        val connection = ConnectionImpl<T>(this, executor, callback)
        connections.add(connection)
        if (connections.size == 1) {
            connectNative()
        }
        return connection
    }

    @Synchronized
    fun disconnect(connection: ConnectionImpl<T>) {
        if (connections.remove(connection) && connections.isEmpty()) {
            disconnectNative()
        }
    }

    /**
     * Frees the native handle when the garbage collector finalizes this channel.
     */
    protected fun finalize() {
        dispose(nativePtr)
    }

    @Synchronized
    fun isConnected(): Boolean = connections.isNotEmpty()

    internal companion object {
        @JvmStatic
        external fun dispose(nativePtr: Long)
    }
}
