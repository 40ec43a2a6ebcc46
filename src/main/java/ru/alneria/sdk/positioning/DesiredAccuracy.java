/*
 * Positioning accuracy levels with fixed integer codes: LOW 0, MEDIUM 1, HIGH 2.
 */
package ru.alneria.sdk.positioning;

public enum DesiredAccuracy {

    LOW(0),

    MEDIUM(1),

    HIGH(2);



    private final int value;

    DesiredAccuracy(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
