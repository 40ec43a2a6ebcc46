package ru.alneria.sdk.directory

/** Object attribute structure. */
data class Attribute(
    /** Attribute label. */
    val tag: String,
    /** Attribute label value. */
    val value: String
)
