package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Билдер для сборки запросов подсказок (SearchManager.suggest).
 */
class SuggestQueryBuilder internal constructor(nativeHandle: Long) : NativeObject(nativeHandle) {
    /**
     * Возвращает объект запроса из билдера.
     */
    external fun build(): SuggestQuery

    /**
     * Устанавливает наибольшее количество подсказок.
     */
    external fun setLimit(limit: Int): SuggestQueryBuilder

    companion object {
        /**
         * Возвращает билдер для введённого пользователем текста.
         */
        @JvmStatic external fun fromQueryText(text: String): SuggestQueryBuilder
    }
}
