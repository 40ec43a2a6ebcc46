package ru.alneria.sdk

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/// Future с уже готовым значением.
/// После close() коллбеки больше не вызываются.
class ReadyFuture<out T>(private val value: T?) :
    Future<T>
{
    /**
     * Set by close() and never reset, so closing cannot be undone.
     */
    private var canceled: AtomicBoolean = AtomicBoolean(false)

    override fun close() {
        canceled.set(true)
    }

    /**
     * Подписаться на получение результата.
     *
     * @param resultCallback Коллбек, который будет вызван с результатом.
     * @param errorCallback Коллбек, который будет вызван в случае ошибки.
     */
    override fun onComplete(
        resultCallback: (T?) -> Unit,
        errorCallback: (Exception?) -> Unit
    ) {
        super.onComplete(resultCallback, errorCallback);
    }

    /**
     * Подписаться на получение результата с возможностью указать исполнителя коллбека.
     *
     * @param executor Исполнитель, в котором будет вызван коллбек.
     * @param resultCallback Коллбек, который будет вызван с результатом.
     * @param errorCallback Коллбек, который будет вызван в случае ошибки.
     */
    override fun onComplete(
        executor: Executor,
        resultCallback: (T?) -> Unit,
        errorCallback: (Exception?) -> Unit
    ) {
        // The value is already there, so this overload never calls errorCallback; a null value
        // still goes to resultCallback.
        if (canceled.get()) return
        executor.execute{
            // Checked again because close() may run after the task is queued but before it runs;
            // such a queued callback is then dropped.
            if (canceled.get()) return@execute
            resultCallback(value)
        }
    }

    /**
     * Подписаться на получение результата об ошибке.
     *
     * @param callback Коллбек, который будет вызван в случае ошибки.
     */
    override fun onError(callback: (Exception?) -> Unit) {
        super.onError(callback)
    }

    /**
     * Подписаться на получение результата об ошибке. Ошибка будет получена в указанном исполнителе.
     *
     * @param executor Исполнитель, в котором будет вызван переданный коллбек.
     * @param callback Коллбек, который будет вызван в случае ошибки.
     */
    override fun onError(executor: Executor, callback: (Exception?) -> Unit) {
        super.onError(executor, callback)
    }

    /**
     * Подписаться на получение результата. Будет получено только событие совершения результата.
     *
     * @param callback Коллбек, который будет вызван с результатом.
     */
    override fun onResult(callback: (T?) -> Unit) {
        super.onResult(callback)
    }

    /**
     * Подписаться на получение результата в указанном исполнителе.
     * Будет получено только событие совершения результата.
     *
     * @param executor Исполнитель для коллбека.
     * @param callback Коллбек, который будет вызван с результатом.
     */
    override fun onResult(executor: Executor, callback: (T?) -> Unit) {
        super.onResult(executor, callback)
    }
}
