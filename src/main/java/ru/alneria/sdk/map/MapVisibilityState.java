/*
 * Map visibility: VISIBLE is 0 and HIDDEN is 1.
 */
package ru.alneria.sdk.map;

public enum MapVisibilityState {
    VISIBLE(0), HIDDEN(1);

    private final int value;
    public int getValue() { return value; }
    private MapVisibilityState(int value) {
        this.value = value;
    }
}
