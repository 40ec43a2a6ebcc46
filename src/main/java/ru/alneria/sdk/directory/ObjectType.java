package ru.alneria.sdk.directory;

/**
 * Тип объекта
 */
public enum ObjectType {
    /**
     * Наземный адм.объект
     */
    ADM_DIV(0),

    /**
     * Достопримечательность (признана таковой по внутренней классификации дивижена)
     */
    ATTRACTION(1),

    /**
     * Организация без прямых контактов (находится внутри другой организации, например аптека в аптечной сети)
     */
    BRANCH(2),

    /**
     * Здание
     */
    BUILDING(3),

    /**
     * Объекты, задаваемые координатами
     */
    COORDINATES(4),

    /**
     * Перекрёсток
     */
    CROSSROAD(5),

    /**
     * Ворота (ж/д, самолёт, отдельная тупиковая подземная парковка)
     */
    GATE(6),

    /**
     * Парковка
     */
    PARKING(7),

    /**
     * Дорога
     */
    ROAD(8),

    /**
     * Маршрут общественного транспорта
     */
    ROUTE(9),

    /**
     * Станция (не платформа)
     */
    STATION(10),

    /**
     * Вход (наземный, подземный) в транспортно-пересадочный узел (ТПУ)
     */
    STATION_ENTRANCE(11),

    /**
     * Платформа (наземная, подземная) транспортно-пересадочного комплекса (ТПУ)
     */
    STATION_PLATFORM(12),

    /**
     * Улица, возможно с номером здания (напр.: "Невский проспект 19")
     */
    STREET(13),

    /**
     * Неизвестно
     */
    UNKNOWN(14);

    /**
     * Codes run 0 to 14 without gaps, UNKNOWN last. They differ from SuggestedType codes for the
     * same names, e.g. PARKING is 7 here and 9 there, so map by name, not by value.
     */
    private final int value;

    ObjectType(int v) {
        this.value = v;
    }

    public final int getValue() {
        return this.value;
    }
}
