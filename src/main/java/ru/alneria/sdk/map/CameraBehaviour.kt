/*
 * Wraps one optional FollowPosition that is passed to Camera.setBehaviour.
 */
package ru.alneria.sdk.map

data class CameraBehaviour (
    val position: FollowPosition?
)
