package ru.alneria.sdk.traffic;

/**
 * Статус балла.
 */
public enum TrafficScoreState {

    /**
     * Данные с сервера еще не получены или не достаточно прочитаны для вычисления балла.
     */
    PENDING(0),

    /**
     * Данные прочитаны, подписка установлена, балл готов, расчитывается онлайн.
     */
    VALID(1),

    /**
     * Балл расчитан, но подписка уже не действительна, расчет онлайн больше не происходит.
     */
    EXPIRED(2);



    private final int value;

    TrafficScoreState(int value) {
        this.value = value;
    }

    /**
     * Only VALID means the score is recomputed live; EXPIRED keeps a computed score that no longer
     * updates.
     */
    public final int getValue() {
        return value;
    }

}
