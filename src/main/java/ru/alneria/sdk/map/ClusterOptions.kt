package ru.alneria.sdk.map

import kotlin.collections.Map

/**
 * Параметры кластера
 * @param attributes привязанные к кластеру атрибуты
 * @param userData данные, связанные с кластером
 */
public data class ClusterOptions(
    val attributes: Map<String, AttributeValue>,
    val userData: Any? = null,
)
