/*
 * Direction behaviours NONE, FOLLOW_SATELLITE_HEADING and FOLLOW_MAGNETIC_HEADING, coded 0, 1 and
 * 2 in order.
 */
package ru.alneria.sdk.map;

public enum MyLocationDirectionBehaviour {
    NONE(0), FOLLOW_SATELLITE_HEADING(1), FOLLOW_MAGNETIC_HEADING(2);

    private final int value;
    public int getValue() { return value; }
    private MyLocationDirectionBehaviour(int value) {
        this.value = value;
    }
}
