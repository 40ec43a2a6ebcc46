package ru.alneria.sdk.directory

/** A structure for the administrative division of the object. */
data class AddressAdmDiv(
    /** The type of objects of the administrative division. */
    val type: String,
    /** The object name of the administrative division. */
    val name: String
)
