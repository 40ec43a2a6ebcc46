/*
 * Lists the directions, whose codes run from 1 to 3, so no constant uses 0.
 */
package ru.alneria.sdk.navigation;

public enum Direction {
    AGAINST(1),
    ALONG(2),
    BOTH(3);

    private final int value;

    Direction(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
