package ru.alneria.sdk

/** Канал c доступом к текущему значению.  */
public interface BufferedChannel<T : Any> : Channel<T> {
    /** Текущее значение канала  */
    public val value: T
}
