/*
 * Camera animation styles, each carrying an int code from 0 to 2 in declaration order.
 */
package ru.alneria.sdk.map;

public enum CameraAnimationType {
    DEFAULT(0), LINEAR(1), SHOW_BOTH_POSITIONS(2);

    private final int value;
    public int getValue() { return value; }
    private CameraAnimationType(int value) {
        this.value = value;
    }
}
