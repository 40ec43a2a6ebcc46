package ru.alneria.sdk.directory;

import ru.alneria.sdk.NativeObject;

/**
 * Подсказка в поисковом запросе.
 */
public final class Suggest extends NativeObject {
    public Suggest(long pointer) {
        super(pointer);
    }

    /**
     * Title and subtitle are MarkedUpText with matched words wrapped in <b></b>, so tags must be
     * handled before showing plain text.
     */
    private final native SuggestHandler _handler();

    private final native MarkedUpText _subtitle();

    /**
     * SuggestedType codes differ from ObjectType codes for names the two share.
     */
    private final native SuggestedType _suggestedType();

    private final native MarkedUpText _title();

    /**
     * Полезная нагрузка подсказки.
     */
    public final SuggestHandler getHandler() {
        return this._handler();
    }

    /**
     * Второстепенная текстовая информация об объекте, в которой ключевые слова, по которым был
     * найден объект, обрамлены HTML-тегом <b></b>. Например, - для слова 'главный'
     * "Комсомольская площадь, <b>Главный</b> проспект".
     */
    public final MarkedUpText getSubtitle() {
        return this._subtitle();
    }

    /**
     * Тип подсказки.
     */
    public final SuggestedType getSuggestedType() {
        return this._suggestedType();
    }

    /**
     * Заголовок подсказки, в котором ключевые слова, по которым был найден объект, обрамлены
     * HTML-тегом <b></b>. Например, - для слов 'пицц ник' "<b>Пицца</b>&#160;
     * <b>ник</b>олаевна".
     */
    public final MarkedUpText getTitle() {
        return this._title();
    }
}
