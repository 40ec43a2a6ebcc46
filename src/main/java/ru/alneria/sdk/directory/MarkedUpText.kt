package ru.alneria.sdk.directory

/**
 * Размеченный текст
 *
 * @property text текстовая строка
 * @property matchedParts Наборы пар целочисленных числе - offset + length
 */
data class MarkedUpText (val text: String, val matchedParts: List<MarkedUpTextSpan>)
