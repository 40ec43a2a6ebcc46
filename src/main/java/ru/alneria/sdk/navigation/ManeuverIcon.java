/*
 * Lists the maneuver icons, whose codes are distinct powers of two from 1 to 256, with UNDEFINED
 * at 0.
 */
package ru.alneria.sdk.navigation;

public enum ManeuverIcon {
    UNDEFINED(0),
    FORWARD(1),
    RIGHT(2),
    LEFT(4),
    SLIGHTLY_RIGHT(8),
    SLIGHTLY_LEFT(16),
    SHARPLY_RIGHT(32),
    SHARPLY_LEFT(64),
    RIGHT_WITH_LEFT_TURNS(128),
    TURNOVER(256);

    private final int value;

    ManeuverIcon(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
