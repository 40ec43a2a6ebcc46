package ru.alneria.sdk.directory

/** Address component. */
data class AddressLocation(
    /** The location comment. */
    val comment: String
)
