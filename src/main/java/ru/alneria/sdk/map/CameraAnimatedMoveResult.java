/*
 * Outcomes of an animated camera move, each with an int code from 0 to 2 that follows declaration
 * order.
 */
package ru.alneria.sdk.map;

public enum CameraAnimatedMoveResult {
    FINISHED(0), CANCELLED_BY_EVENT(1), CANCELLED_BY_APPLICATION(2);

    private final int value;
    public int getValue() { return value; }
    private CameraAnimatedMoveResult(int value) {
        this.value = value;
    }
}
