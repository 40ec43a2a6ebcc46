package ru.alneria.sdk

/**
 * A channel that also exposes its current value at any time.
 */
interface StatefulChannel<T : Any> : Channel<T> {
    val value: T
}
