/*
 * Log levels with Int codes rising from VERBOSE 0 to OFF 5.
 */
package ru.alneria.sdk

/**
 * Уровень логирования.
 */
enum class LogLevel(val value: Int) {
    VERBOSE(0), INFO(1), WARNING(2), ERROR(3), FATAL(4), OFF(5)
}
