package ru.alneria.sdk;

/**
 * Контекст. Точка входа для работы с SDK.
 */
public final class Context extends NativeObject {
    /**
     * Hands the native pointer to NativeObject; Global.$createContext also returns this type.
     */
    public Context(long pointer) {
        super(pointer);
    }
}
