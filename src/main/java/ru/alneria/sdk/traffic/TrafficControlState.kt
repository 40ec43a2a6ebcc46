/*
 * Status and optional score for the traffic control; status defaults to HIDDEN.
 */
package ru.alneria.sdk.traffic

data class TrafficControlState(
    val status: TrafficControlStatus = TrafficControlStatus.HIDDEN,
    val score: Int?,
)
