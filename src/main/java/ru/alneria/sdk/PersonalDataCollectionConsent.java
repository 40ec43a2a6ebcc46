package ru.alneria.sdk;

/**
 * Согласие на сбор данных
 */
public enum PersonalDataCollectionConsent {
    /**
     * Согласие выдано. Сбор данных разрешен.
     */
    GRANTED(0),

    /**
     * Согласие не выдано. Сбор данных запрещен.
     */
    DENIED(1);

    /**
     * GRANTED is 0 and DENIED 1; reordering or renumbering changes what getValue returns.
     */
    private final int value;

    PersonalDataCollectionConsent(int v) {
        this.value = v;
    }

    public final int getValue() {
        return this.value;
    }
}
