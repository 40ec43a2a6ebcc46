/*
 * Pairs a camera behaviour with its change reason, as returned by Camera.behaviour.
 */
package ru.alneria.sdk.map

data class CameraBehaviourChange (
    val newBehaviour: CameraBehaviour,
    val changeReason: CameraBehaviourChangeReason
)
