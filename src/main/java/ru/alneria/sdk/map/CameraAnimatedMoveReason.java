/*
 * Reasons for an animated camera move, coded 0 to 2 in declaration order.
 */
package ru.alneria.sdk.map;

public enum CameraAnimatedMoveReason {
    APPLICATION(0), EVENT(1), INTERNAL(2);

    private final int value;
    public int getValue() { return value; }
    private CameraAnimatedMoveReason(int value) {
        this.value = value;
    }
}
