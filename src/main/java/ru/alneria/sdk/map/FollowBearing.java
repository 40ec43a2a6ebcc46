/*
 * Bearing follow modes OFF, SATELLITE and MAGNETIC, coded 0, 1 and 2.
 */
package ru.alneria.sdk.map;

public enum FollowBearing {
    OFF(0), SATELLITE(1), MAGNETIC(2);

    private final int value;
    public int getValue() { return value; }
    private FollowBearing(int value) {
        this.value = value;
    }
}
