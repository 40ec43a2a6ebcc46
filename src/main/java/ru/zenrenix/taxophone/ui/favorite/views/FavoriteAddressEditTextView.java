/*
 * Wraps EditText so one optional listener hears the full text after every change. The nested
 * TextChanges adapter turns a TextWatcher into a single Kotlin function call, and
 * FavoriteViewDelegate reuses it for its other fields.
 */
package ru.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The address field of a favourite address: tells its listener each text the client types. */
public class FavoriteAddressEditTextView extends EditText {

    public interface AddressChangeListener {
        void onAddressChanged(String text);
    }

    private AddressChangeListener listener;

    public FavoriteAddressEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener is read on each change, so it may be set or replaced after construction;
        // with none set, changes are dropped.
        addTextChangedListener(new TextChanges(text -> {
            if (listener != null) listener.onAddressChanged(text);
            return Unit.INSTANCE;
        }));
    }

    public void setAddressChangeListener(AddressChangeListener listener) {
        this.listener = listener;
    }

    /** A text watcher that hands each new text on. */
    public static class TextChanges implements TextWatcher {
        private final Function1<? super String, Unit> consumer;

        public TextChanges(Function1<? super String, Unit> consumer) {
            this.consumer = consumer;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs for programmatic setText too, not only typing, and passes the whole text rather
            // than the changed range.
            consumer.invoke(s.toString());
        }
    }
}
