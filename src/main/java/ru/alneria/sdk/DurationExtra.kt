/*
 * Turns a Long count into a Duration of that many days, hours, minutes, seconds or milliseconds.
 */
package ru.alneria.sdk

val Long.days: Duration get() = Duration.ofDays(this)
val Long.hours: Duration get() = Duration.ofHours(this)
val Long.minutes: Duration get() = Duration.ofMinutes(this)
val Long.seconds: Duration get() = Duration.ofSeconds(this)
val Long.milliseconds: Duration get() = Duration.ofMilliseconds(this)
