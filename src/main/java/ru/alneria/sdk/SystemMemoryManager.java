package ru.alneria.sdk;

/**
 * Реализует функции управления системной памятью
 */
public final class SystemMemoryManager extends NativeObject {
    /**
     * Only exposes native reduceMemoryUsage; nothing is stored on the Java side.
     */
    public SystemMemoryManager(long pointer) {
        super(pointer);
    }

    /**
     * Снижает потребление памяти.
     */
    public final native void reduceMemoryUsage();
}
