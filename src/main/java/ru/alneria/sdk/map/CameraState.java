/*
 * Camera states BUSY, FLY and FREE, coded 0, 1 and 2.
 */
package ru.alneria.sdk.map;

public enum CameraState {
    BUSY(0), FLY(1), FREE(2);

    private final int value;
    public int getValue() { return value; }
    private CameraState(int value) {
        this.value = value;
    }
}
