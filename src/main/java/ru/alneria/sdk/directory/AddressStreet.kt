package ru.alneria.sdk.directory

/** Address component. */
data class AddressStreet(
    /** Street name. */
    val street: String,
    /** Address component number. */
    val number: String
)
