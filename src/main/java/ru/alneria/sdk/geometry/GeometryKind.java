/*
 * Lists the geometry kinds, each tagged with an int code equal to its ordinal.
 */
package ru.alneria.sdk.geometry;

public enum GeometryKind {
    POINT(0), POLYLINE(1), POLYGON(2), COMPLEX(3);

    private final int value;
    public int getValue() { return value; }
    private GeometryKind(int value) {
        this.value = value;
    }
}
