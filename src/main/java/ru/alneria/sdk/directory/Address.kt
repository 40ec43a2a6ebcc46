package ru.alneria.sdk.directory

/** Address of object. */
data class Address(
    /** A list of adm. divisions for office address. */
    val drillDown: List<AddressAdmDiv>,
    /** A components of address. */
    val components: List<AddressComponent>,
    /** The name of the building. */
    val buildingName: String?,
    /** The postal code of the building. */
    val postCode: String?,
    /** The code of the building. */
    val buildingCode: String?,
    /** Address comment. */
    val addressComment: String?
)
