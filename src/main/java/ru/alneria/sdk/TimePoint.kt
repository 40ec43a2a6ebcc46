/*
 * Represents an instant as a Duration offset from the epoch. Factories exist for each unit, and
 * arithmetic shifts the point by durations or yields the Duration between two points.
 */
package ru.alneria.sdk

data class TimePoint(val timeFromEpoch: Duration) {
    companion object {
        @JvmStatic fun ofEpochDays(days: Long) = TimePoint(days.days)
        @JvmStatic fun ofEpochHours(hours: Long) = TimePoint(hours.hours)
        @JvmStatic fun ofEpochMinutes(minutes: Long) = TimePoint(minutes.minutes)
        @JvmStatic fun ofEpochSeconds(seconds: Long) = TimePoint(seconds.seconds)
        @JvmStatic fun ofEpochMilliseconds(milliseconds: Long) = TimePoint(milliseconds.milliseconds)
        @JvmField val EPOCH = TimePoint(Duration.ZERO)
    }

    private constructor(valueTime: kotlin.Long) : this(Duration(valueTime))

    private val value: Long get() = timeFromEpoch.value

    operator fun plus(duration: Duration) = TimePoint(timeFromEpoch.plus(duration))
    operator fun minus(duration: Duration) = TimePoint(timeFromEpoch.minus(duration))
    /**
     * Subtracting two points gives a Duration, not a TimePoint: a point 5 seconds from the epoch
     * minus one 2 seconds from it gives 3 seconds.
     */
    operator fun minus(other: TimePoint) = timeFromEpoch.minus(other.timeFromEpoch)

    override fun toString() = "TimePoint($timeFromEpoch)"
}
