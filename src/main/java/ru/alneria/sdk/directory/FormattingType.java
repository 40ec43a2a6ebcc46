/*
 * Address format passed to DirectoryObject.formattedAddress; getValue gives the fixed integer
 * code, 0 for SHORT and 1 for FULL.
 */
package ru.alneria.sdk.directory;

/**
 * Тип строки адреса
 */
public enum FormattingType {
    /**
     * Краткий
     */
    SHORT(0),

    /**
     * Полный
     */
    FULL(1);

    private final int value;

    FormattingType(int v) {
        this.value = v;
    }

    public final int getValue() {
        return this.value;
    }
}
