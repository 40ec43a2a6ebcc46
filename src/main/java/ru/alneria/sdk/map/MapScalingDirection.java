/*
 * Scaling directions: ZOOM_IN is 0 and ZOOM_OUT is 1.
 */
package ru.alneria.sdk.map;

public enum MapScalingDirection {
    ZOOM_IN(0), ZOOM_OUT(1);

    private final int value;
    public int getValue() { return value; }
    private MapScalingDirection(int value) {
        this.value = value;
    }
}
