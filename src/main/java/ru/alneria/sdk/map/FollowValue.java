/*
 * Followable values, each coded as a distinct bit; for example, COORDINATES|ZOOM gives 17.
 */
package ru.alneria.sdk.map;

public enum FollowValue {
    COORDINATES(1), SATELLITE_BEARING(2), MAGNETIC_BEARING(4), TILT(8), ZOOM(16), ACCURACY(32);

    private final int value;
    public int getValue() { return value; }
    private FollowValue(int value) {
        this.value = value;
    }
}
