package ru.alneria.sdk.map;

/**
 * Перечисление кнопок зума контрола зума
 */
public enum ZoomControlButton {
    /**
     * Зум вверх
     */
    ZOOM_IN(0),

    /**
     * Зум вниз
     */
    ZOOM_OUT(1);

    /**
     * getValue yields 0 or 1, matching declaration order; keep these numbers fixed.
     */
    private final int value;

    ZoomControlButton(int nativeValue) {
        value = nativeValue;
    }

    public final int getValue() {
        return value;
    }
}
