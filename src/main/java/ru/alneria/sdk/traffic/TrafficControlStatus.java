package ru.alneria.sdk.traffic;

/**
 * Статус отображения пробок.
 */
public enum TrafficControlStatus {

    /**
     * Пробки не отображаются на карте.
     */
    HIDDEN(0),

    /**
     * Пробки включены, загрузка закончена.
     */
    ENABLED(1),

    /**
     * Пробки выключены.
     */
    DISABLED(2),

    /**
     * Пробки включены, идет загрузка пробок на карту.
     */
    LOADING(3);



    private final int value;

    TrafficControlStatus(int value) {
        this.value = value;
    }

    /**
     * HIDDEN and DISABLED have separate codes; by the constant docs, only ENABLED and LOADING mean
     * traffic is switched on.
     */
    public final int getValue() {
        return value;
    }

}
