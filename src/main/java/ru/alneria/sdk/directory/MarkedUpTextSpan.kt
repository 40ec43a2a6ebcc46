package ru.alneria.sdk.directory

/**
 * Помеченный фрагмент текста
 * offset - смещение фрагмента в тексте
 * length - длина фрагмента
 *
 * @property offset смещение фрагмента в тексте
 * @property length длина фрагмента в тексте
 */
data class MarkedUpTextSpan (val offset: Long, val length: Long)
