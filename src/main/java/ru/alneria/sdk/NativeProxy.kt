package ru.alneria.sdk

/**
 * Платформенный объект, созданный нативным кодом: хранит id нативного получателя.
 */
open class NativeProxy(@Keep private val nativeId: Long)
