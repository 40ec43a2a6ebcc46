/*
 * Runs the callback for each value on its executor, and close removes this connection from its
 * ChannelImpl.
 */
package ru.alneria.sdk

import java.util.concurrent.Executor

public class ConnectionImpl<T : Any>(
    private val channel: ChannelImpl<T>,
    private val executor: Executor,
    private val callback: (T) -> Unit
) : AutoCloseable {

    fun addValue(value: T) {
        executor.execute { callback(value) }
    }

    override fun close() {
        channel.disconnect(this)
    }
}
