package ru.alneria.sdk.directory

/** Address component. */
data class AddressNumber(
    /** Address component number. */
    val number: String
)
