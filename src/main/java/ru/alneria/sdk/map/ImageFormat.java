/*
 * Image formats PNG, SVG and RGBA_8888, coded 0, 1 and 2.
 */
package ru.alneria.sdk.map;

public enum ImageFormat {
    PNG(0), SVG(1), RGBA_8888(2);

    private final int value;
    public int getValue() { return value; }
    private ImageFormat(int value) {
        this.value = value;
    }
}
