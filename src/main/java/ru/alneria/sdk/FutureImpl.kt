package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Future, который завершает нативный код: результат или ошибка передаются в коллбек
 * из нативного потока, а вызов пользователя уходит в его исполнитель.
 */
internal class FutureImpl<out T>(nativePtr: Long) : NativeObject(nativePtr), Future<T> {
    private external fun _onComplete(callback: (Any?, Exception?) -> Unit)

    override fun onComplete(executor: Executor, resultCallback: (T?) -> Unit, errorCallback: (Exception?) -> Unit) {
        if (!isValid()) return
        _onComplete { value, error ->
            executor.execute {
                if (!isValid()) return@execute
                @Suppress("UNCHECKED_CAST")
                if (error == null) resultCallback(value as T?) else errorCallback(error)
            }
        }
    }
}
