/*
 * Two behaviours, KEEP_CAMERA as 0 and KEEP_POSITION as 1, each exposed through getValue.
 */
package ru.alneria.sdk.map;

public enum CameraPositionPointChangeBehaviour {
    KEEP_CAMERA(0), KEEP_POSITION(1);

    private final int value;
    public int getValue() { return value; }
    private CameraPositionPointChangeBehaviour(int value) {
        this.value = value;
    }
}
