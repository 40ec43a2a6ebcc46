package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Результат асинхронной операции SDK.
 *
 * Коллбеки без исполнителя вызываются в `UI` потоке. После close() коллбеки больше не вызываются.
 */
interface Future<out T> : AutoCloseable {
    fun onComplete(executor: Executor, resultCallback: (T?) -> Unit, errorCallback: (Exception?) -> Unit)

    fun onComplete(resultCallback: (T?) -> Unit, errorCallback: (Exception?) -> Unit) =
        onComplete(defaultExecutor, resultCallback, errorCallback)

    fun onResult(callback: (T?) -> Unit) = onResult(defaultExecutor, callback)

    fun onResult(executor: Executor, callback: (T?) -> Unit) = onComplete(executor, callback, {})

    fun onError(callback: (Exception?) -> Unit) = onError(defaultExecutor, callback)

    fun onError(executor: Executor, callback: (Exception?) -> Unit) = onComplete(executor, {}, callback)
}
