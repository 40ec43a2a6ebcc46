package ru.alneria.sdk

import kotlin.math.roundToLong

import java.util.concurrent.TimeUnit

import kotlin.math.abs

/**
 * Продолжительность.
 *
 */
public data class Duration internal constructor(internal val value: Long) : Comparable<Duration> {
    /**
     * All values are stored in milliseconds. TimeUnit.toMillis saturates at Long.MAX_VALUE or
     * Long.MIN_VALUE instead of overflowing.
     */
    public companion object {
        /**
         * Продолжительность равна нулю.
         */
        @JvmField
        public val ZERO: Duration = Duration(0)

        /** Возвращает продолжительность, соответствующую указанным дням. */
        @JvmStatic
        public fun ofDays(days: Long): Duration = Duration(TimeUnit.DAYS.toMillis(days))

        /**
         * Возвращает продолжительность, соответствующую указанному количеству часов.
         */
        @JvmStatic
        public fun ofHours(hours: Long): Duration = Duration(TimeUnit.HOURS.toMillis(hours))

        /** Возвращает продолжительность, соответствующую указанным миллисекундам. */
        @JvmStatic
        public fun ofMilliseconds(milliseconds: Long): Duration = Duration(milliseconds)

        /**
         * Возвращает продолжительность, соответствующую указанному количеству минут.
         */
        @JvmStatic
        public fun ofMinutes(minutes: Long): Duration = Duration(TimeUnit.MINUTES.toMillis(minutes))

        /** Возвращает продолжительность, соответствующую указанным секундам. */
        @JvmStatic
        public fun ofSeconds(seconds: Long): Duration = Duration(TimeUnit.SECONDS.toMillis(seconds))
    }

    /**
     * This never returns anything other than -1, 0 or 1.
     */
    override fun compareTo(other: Duration): Int {
        return when {
            value < other.value -> -1
            value == other.value -> 0
            else -> 1
        }
    }

    /** Продолжительность, поделенная на [Int]. */
    public operator fun div(i: Int): Duration = Duration(value / i)

    /** Продолжительность, поделенная на [Double]. */
    public operator fun div(d: Double): Duration = Duration((value / d).roundToLong())

    /**
     * Возвращает количество дней в продолжительности.
     *
     * Например, для продолжительности в 36 часов это свойство вернет 1.
     *
     * @return количество дней.
     */
    public val inDays: Long get() = TimeUnit.MILLISECONDS.toDays(value)
    /**
     * These conversions truncate toward zero: 90 minutes gives inHours 1, and minus 90 minutes
     * gives -1.
     */
    public val inHours: Long get() = TimeUnit.MILLISECONDS.toHours(value)
    public val inMilliseconds: Long get() = value
    public val inMinutes: Long get() = TimeUnit.MILLISECONDS.toMinutes(value)
    public val inSeconds: Long get() = TimeUnit.MILLISECONDS.toSeconds(value)

    /** Продолжительность, умноженная на [Double]. */
    public operator fun times(d: Double): Duration = Duration((value * d).roundToLong())

    /** Продолжительность, умноженная на [Int]. */
    public operator fun times(i: Int): Duration = Duration(value * i)

    /** Возвращает сумму продолжительностей. */
    public operator fun plus(other: Duration): Duration = Duration(value + other.value)

    /** Возвращает разницу продолжительностей. */
    public operator fun minus(other: Duration): Duration = Duration(value - other.value)

    /**  Противоположная продолжительность. */
    public operator fun unaryMinus(): Duration = Duration(-value)

    /**
     * Hours do not wrap at 24: 36 hours gives "36:00:00". Example: 3723004 ms gives
     * "01:02:03.004", while 3723000 ms gives "01:02:03".
     */
    override fun toString(): String {
        // The fields are computed from the absolute value so that none of them comes out negative.
        val absolute = abs(value)
        val hours = TimeUnit.MILLISECONDS.toHours(absolute)
        val hoursInMillis = absolute - TimeUnit.HOURS.toMillis(hours)

        val minutes = TimeUnit.MILLISECONDS.toMinutes(hoursInMillis)
        val minutesInMillis = hoursInMillis - TimeUnit.MINUTES.toMillis(minutes)

        val seconds = TimeUnit.MILLISECONDS.toSeconds(minutesInMillis)
        val secondsInMillis = minutesInMillis - TimeUnit.SECONDS.toMillis(seconds)

        var result = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        // Milliseconds are shown only when non-zero, padded to three digits.
        if (secondsInMillis != 0L) {
            result += String.format(".%03d", secondsInMillis)
        }
        if (value < 0L) {
            // The sign is prepended once to the whole string: -1500 ms gives "-00:00:01.500".
            result = StringBuilder(result).insert(0, "-").toString()
        }
        return result
    }
}
