package ru.alneria.sdk

import java.util.concurrent.Executor

/**
 * Канал для получения данных из SDK.
 *
 * Соединение с каналом можно закрыть через метод [AutoCloseable.close].
 **/
public interface Channel<T : Any> {
    /**
     * Подключить канал.
     *
     * Коллбек [callback] будет вызван в `UI` потоке.
     */
    public fun connect(callback: (T) -> Unit): AutoCloseable = connect(defaultExecutor, callback)

    /**
     * Подключить канал в определённом потоке.
     */
    public fun connect(executor: Executor, callback: (T) -> Unit): AutoCloseable

}
