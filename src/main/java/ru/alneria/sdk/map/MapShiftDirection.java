/*
 * Four shift directions, each holding a fixed int code from 0 to 3.
 */
package ru.alneria.sdk.map;

public enum MapShiftDirection {
    LEFT(0), UP(1), RIGHT(2), DOWN(3);

    private final int value;
    public int getValue() { return value; }
    private MapShiftDirection(int value) {
        this.value = value;
    }
}
