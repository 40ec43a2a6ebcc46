/*
 * Lists the purpose kinds, whose consecutive codes run from UNDEFINED at 0 to SPEED at 4.
 */
package ru.alneria.sdk.navigation;

public enum Purpose {
    UNDEFINED(0),
    CROSSROAD(1),
    LANE(2),
    AVERAGE_SPEED(3),
    SPEED(4);

    private final int value;

    Purpose(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
