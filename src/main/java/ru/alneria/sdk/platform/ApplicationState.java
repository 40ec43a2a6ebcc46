/*
 * Application lifecycle states, each carrying a fixed integer code from SUSPENDED 0 to ACTIVE 3.
 */
package ru.alneria.sdk.platform;

public enum ApplicationState {

    SUSPENDED(0),

    HIDDEN(1),

    INACTIVE(2),

    ACTIVE(3);



    private final int value;

    ApplicationState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
