/*
 * Lists the landmark kinds with consecutive integer codes, from NONE at 0 to COURTYARD_ENTRY at 7,
 * which getValue returns.
 */
package ru.alneria.sdk.navigation;

public enum Landmark {
    NONE(0),
    TUNNEL_BEFORE(1),
    TUNNEL_ENTRY(2),
    BRIDGE_BEFORE(3),
    BRIDGE_ENTRY(4),
    ARCHWAY_ENTRY(5),
    ON_TRAFFIC_LIGHT(6),
    COURTYARD_ENTRY(7);

    private final int value;

    Landmark(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
