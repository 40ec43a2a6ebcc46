package ru.alneria.sdk

interface StatefulChannel<out T> : Channel<T> {
    /**
     * Current state, readable without subscribing to updates.
     */
    val value: T
}
