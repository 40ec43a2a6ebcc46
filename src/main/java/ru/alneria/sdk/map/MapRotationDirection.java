/*
 * Rotation directions: CLOCKWISE is 0 and COUNTERCLOCKWISE is 1, read through getValue.
 */
package ru.alneria.sdk.map;

public enum MapRotationDirection {
    CLOCKWISE(0), COUNTERCLOCKWISE(1);

    private final int value;
    public int getValue() { return value; }
    private MapRotationDirection(int value) {
        this.value = value;
    }
}
