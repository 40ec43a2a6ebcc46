package ru.alneria.sdk;

import java.util.List;

/**
 * Управление локалью
 */
public final class LocaleManager extends NativeObject {
    public LocaleManager(long pointer) {
        super(pointer);
    }

    /**
     * Every getter calls native code afresh; no list is cached on the Java side.
     */
    private final native List<String> _locales();

    private final native StatefulChannel<List<String>> _localesChannel();

    private final native List<String> _systemLocales();

    private final native StatefulChannel<List<String>> _systemLocalesChannel();

    /**
     * Список поддерживаемых локалей, в порядке убывания приоритета.
     */
    public final List<String> getLocales() {
        return this._locales();
    }

    /**
     * Список поддерживаемых локалей, в порядке убывания приоритета.
     */
    public final StatefulChannel<List<String>> getLocalesChannel() {
        return this._localesChannel();
    }

    /**
     * Локаль, используемая в ОС.
     */
    public final List<String> getSystemLocales() {
        // Despite the singular wording, this returns a list of locales like getLocales.
        return this._systemLocales();
    }

    /**
     * Локаль, используемая в ОС.
     */
    public final StatefulChannel<List<String>> getSystemLocalesChannel() {
        return this._systemLocalesChannel();
    }

    /**
     * Задание локалей вместо локалей ОС.
     */
    public final native void setOverridedLocales(List<String> value);
}
