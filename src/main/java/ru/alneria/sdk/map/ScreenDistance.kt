package ru.alneria.sdk.map

/**
 * Value in physical pixels, a simple wrapper for Float.
 */
public data class ScreenDistance (val value: Float)
