/*
 * Routing modes with fixed integer codes: CAR 0, PEDESTRIAN 1, PUBLIC 2, read through getValue.
 */
package ru.alneria.sdk.routing;

/**
 * Типы маршрутизации
 */
public enum RoutingType {

    CAR(0),

    PEDESTRIAN(1),

    PUBLIC(2);



    private final int value;

    RoutingType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

}
