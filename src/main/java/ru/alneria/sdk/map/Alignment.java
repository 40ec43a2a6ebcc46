/*
 * Alignment constants, each with an int code from 0 to 3 that matches its declaration order.
 */
package ru.alneria.sdk.map;

public enum Alignment {
    TOP_LEFT(0), TOP_RIGHT(1), BOTTOM_LEFT(2), BOTTOM_RIGHT(3);

    private final int value;
    public int getValue() { return value; }
    private Alignment(int value) {
        this.value = value;
    }
}
