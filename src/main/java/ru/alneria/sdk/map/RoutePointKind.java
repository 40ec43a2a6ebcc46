/*
 * Route point kinds START, FINISH and INTERMEDIATE, coded 0 to 2.
 */
package ru.alneria.sdk.map;

public enum RoutePointKind {
    START(0), FINISH(1), INTERMEDIATE(2);

    private final int value;
    public int getValue() { return value; }
    private RoutePointKind(int value) {
        this.value = value;
    }
}
