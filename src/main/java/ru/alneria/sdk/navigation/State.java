/*
 * Lists the navigation states, with codes from DISABLED at 0 to FREE_ROAM at 4, which getValue
 * returns.
 */
package ru.alneria.sdk.navigation;

public enum State {
    DISABLED(0),
    NAVIGATION(1),
    ROUTE_SEARCH(2),
    FINISHED(3),
    FREE_ROAM(4);

    private final int value;

    State(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
