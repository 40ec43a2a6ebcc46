package ru.alneria.sdk

/**
 * Сообщение лога SDK.
 */
data class LogMessage(val level: LogLevel, val text: String)
