/*
 * Lists the maneuver instruction kinds: start and finish, crossroad moves, roundabout moves and
 * the U-turn. Their integer codes run without gaps from NONE at 0 to UTURN at 22. Roundabout left
 * turns of 45, 90 and 135 take codes 14 to 16, and the matching right turns take 17 to 19.
 */
package ru.alneria.sdk.navigation;

public enum ManeuverInstructionType {
    NONE(0),
    START(1),
    FINISH(2),
    CROSSROAD_STRAIGHT(3),
    CROSSROAD_SLIGHTLY_LEFT(4),
    CROSSROAD_LEFT(5),
    CROSSROAD_SHARPLY_LEFT(6),
    CROSSROAD_SLIGHTLY_RIGHT(7),
    CROSSROAD_RIGHT(8),
    CROSSROAD_SHARPLY_RIGHT(9),
    CROSSROAD_KEEP_LEFT(10),
    CROSSROAD_KEEP_RIGHT(11),
    CROSSROAD_UTURN(12),
    ROUNDABOUT_FORWARD(13),
    ROUNDABOUT_LEFT_45(14),
    ROUNDABOUT_LEFT_90(15),
    ROUNDABOUT_LEFT_135(16),
    ROUNDABOUT_RIGHT_45(17),
    ROUNDABOUT_RIGHT_90(18),
    ROUNDABOUT_RIGHT_135(19),
    ROUNDABOUT_BACKWARD(20),
    ROUNDABOUT_EXIT(21),
    UTURN(22);

    private final int value;

    ManeuverInstructionType(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
