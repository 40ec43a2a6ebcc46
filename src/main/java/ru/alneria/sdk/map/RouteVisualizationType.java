/*
 * Route visualization types: NORMAL is 0 and NAVIGATION is 1.
 */
package ru.alneria.sdk.map;

public enum RouteVisualizationType {
    NORMAL(0), NAVIGATION(1);

    private final int value;
    public int getValue() { return value; }
    private RouteVisualizationType(int value) {
        this.value = value;
    }
}
