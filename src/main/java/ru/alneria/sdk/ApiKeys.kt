package ru.alneria.sdk

/**
 * Ключи API.
 *
 * @property directory ключ API для справочника.
 * @property map ключ API для карты.
 */
data class ApiKeys(val directory: String, val map: String)
