package ru.alneria.sdk

import java.util.concurrent.Executor
import ru.alneria.sdk.platform.UiThreadExecutor

/**
 * Исполнитель коллбеков каналов и Future по умолчанию (UI поток); DGis.initialize задаёт его заново.
 */
var defaultExecutor: Executor = UiThreadExecutor()

/**
 * Контекст приложения, переданный в DGis.initialize; его читает нативный код.
 */
lateinit var globalApplicationContext: android.content.Context
