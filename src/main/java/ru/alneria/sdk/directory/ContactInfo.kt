package ru.alneria.sdk.directory

/** The structure of the contact information. */
data class ContactInfo(
    /** Type of contact. */
    val type: String,
    /** Displayed text. */
    val displayText: String,
    /** Contact value. */
    val value: String,
    /** Optional contact comment. */
    val comment: String?
)
