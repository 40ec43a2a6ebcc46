/*
 * Lists the traffic side rules, with codes from UNKNOWN at 0 to 2, which getValue returns.
 */
package ru.alneria.sdk.navigation;

public enum RoadRule {
    UNKNOWN(0),
    RIGHT_HAND_TRAFFIC(1),
    LEFT_HAND_TRAFFIC(2);

    private final int value;

    RoadRule(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
