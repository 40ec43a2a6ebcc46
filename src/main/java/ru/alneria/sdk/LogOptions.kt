package ru.alneria.sdk

/**
 * Настройки логирования SDK.
 */
data class LogOptions(
    val systemLevel: LogLevel = LogLevel.WARNING,

    val customLevel: LogLevel = LogLevel.WARNING,

    val customSink: LogSink? = null,
)
