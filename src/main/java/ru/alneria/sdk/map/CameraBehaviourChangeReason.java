/*
 * Two reasons for a camera behaviour change, coded 0 and 1 in declaration order.
 */
package ru.alneria.sdk.map;

public enum CameraBehaviourChangeReason {
    APPLICATION(0), EVENT(1);

    private final int value;
    public int getValue() { return value; }
    private CameraBehaviourChangeReason(int value) {
        this.value = value;
    }
}
