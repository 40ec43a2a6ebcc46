package ru.alneria.sdk.directory;

/**
 * Тип подсказки в поисковом запросе.
 */
public enum SuggestedType {
    /**
     * Административное образование, включая страны, регионы и т.д.
     */
    ADM_DIV(0),

    /**
     * Достопримечательность.
     */
    ATTRACTION(1),

    /**
     * Организация с одним адресом.
     */
    BRANCH(2),

    /**
     * Здание.
     */
    BUILDING(3),

    /**
     * Геокоординаты.
     */
    COORDINATES(4),

    /**
     * Перекресток.
     */
    CROSSROAD(5),

    /**
     * Проход между двумя зданиями.
     */
    GATE(6),

    /**
     * Организация.
     */
    ORG(7),

    /**
     * Категория организаций.
     */
    ORG_CATEGORY(8),

    /**
     * Парковка.
     */
    PARKING(9),

    /**
     * Дорога / автомагистраль.
     */
    ROAD(10),

    /**
     * Муниципальный маршрут.
     */
    ROUTE(11),

    /**
     * Станция (но не платформа).
     */
    STATION(12),

    /**
     * Вход / выход на железнодорожную станцию (платформу).
     */
    STATION_ENTRANCE(13),

    /**
     * Платформа на железнодорожной станции.
     */
    STATION_PLATFORM(14),

    /**
     * Улица.
     */
    STREET(15),

    /**
     * Шаблон результата запроса.
     */
    TEXT(16),

    /**
     * Неизвестно.
     */
    UNKNOWN(17);

    /**
     * Codes run 0 to 17 without gaps; ORG, ORG_CATEGORY and TEXT shift later names, e.g. STREET is
     * 15 here but 13 in ObjectType.
     */
    private final int value;

    SuggestedType(int v) {
        this.value = v;
    }

    public final int getValue() {
        return this.value;
    }
}
