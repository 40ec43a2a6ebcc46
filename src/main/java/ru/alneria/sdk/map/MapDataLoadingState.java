/*
 * Map data loading states: LOADING is 0 and LOADED is 1.
 */
package ru.alneria.sdk.map;

public enum MapDataLoadingState {
    LOADING(0), LOADED(1);

    private final int value;
    public int getValue() { return value; }
    private MapDataLoadingState(int value) {
        this.value = value;
    }
}
