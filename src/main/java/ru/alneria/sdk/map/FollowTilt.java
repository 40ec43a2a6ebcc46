/*
 * Tilt following switch: OFF is 0 and ON is 1.
 */
package ru.alneria.sdk.map;

public enum FollowTilt {
    OFF(0), ON(1);

    private final int value;
    public int getValue() { return value; }
    private FollowTilt(int value) {
        this.value = value;
    }
}
