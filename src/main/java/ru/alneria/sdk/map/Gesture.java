/*
 * Gesture flags held as distinct bits, so they combine without overlap; for example,
 * SHIFT|ROTATION is 5.
 */
package ru.alneria.sdk.map;

public enum Gesture {
    SHIFT(1), SCALING(2), ROTATION(4), MULTI_TOUCH_SHIFT(8), TILT(16);

    private final int value;
    public int getValue() { return value; }
    private Gesture(int value) {
        this.value = value;
    }
}
