/*
 * Holds an application's name and version string as a value type.
 */
package ru.alneria.sdk

data class VendorAppInfo(
    val name: String,
    val version: String
)
