package ru.alneria.sdk

/**
 * HTTP-настройки SDK.
 */
data class HttpOptions(
    val userAgent: String? = null,
    val useCache: Boolean = true,
)
