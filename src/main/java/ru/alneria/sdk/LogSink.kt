package ru.alneria.sdk

/**
 * Получатель сообщений лога SDK.
 */
interface LogSink {
    fun write(message: LogMessage)
}
