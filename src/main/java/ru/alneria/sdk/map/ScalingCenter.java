/*
 * Scaling centers: EVENT_CENTER is 0 and MAP_POSITION is 1.
 */
package ru.alneria.sdk.map;

public enum ScalingCenter {
    EVENT_CENTER(0), MAP_POSITION(1);

    private final int value;
    public int getValue() { return value; }
    private ScalingCenter(int value) {
        this.value = value;
    }
}
