package ru.alneria.sdk.directory;

public enum SuggestorType {
    /**
     * Общий саджестор, ничем не обусловленный
     */
    GENERAL(0),

    /**
     * Пользовательский маршрут. Подсказывает начальную и конечную точку маршрута
     */
    ROUTE_ENDPOINT(1);

    /**
     * GENERAL is 0 and ROUTE_ENDPOINT 1; getValue returns these codes.
     */
    private final int value;

    SuggestorType(int v) {
        this.value = v;
    }

    public final int getValue() {
        return this.value;
    }
}
