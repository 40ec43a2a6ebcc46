package ru.alneria.sdk.directory

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject

/**
 * Менеджер, выполняющий все глобальные поисковые запросы.
 */
class SearchManager internal constructor(nativeHandle: Long) : NativeObject(nativeHandle) {
    /**
     * Выполняет произвольный запрос
     */
    external fun search(query: SearchQuery): Future<SearchResult>

    /**
     * Возвращает документ для данного ID
     */
    external fun searchById(id: String): Future<DirectoryObject>

    /**
     * Возвращает документ для данного ID
     */
    external fun searchByDirectoryObjectId(objectId: DirectoryObjectId): Future<DirectoryObject>

    /**
     * Выполняет поиск подсказок по неполному запросу.
     */
    external fun suggest(query: SuggestQuery): Future<SuggestResult>

    companion object {
        /**
         * Создает менеджер, выполняющий поисковые запросы только в локальной базе данных.
         */
        @JvmStatic external fun createOfflineManager(context: Context): SearchManager

        /**
         * Создает менеджер, выполняющий поисковые запросы только на сервере.
         */
        @JvmStatic external fun createOnlineManager(context: Context): SearchManager

        /**
         * Создает менеджер, позволяющий автоматически в случае возникновения сетевых ошибок
         * прозрачно переключиться с серверного режима обслуживания запросов в локальный.
         */
        @JvmStatic external fun createSmartManager(context: Context): SearchManager
    }
}
