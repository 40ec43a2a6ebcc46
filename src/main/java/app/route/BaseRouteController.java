/*
 * Records each user edit across the three TextWatcher callbacks and replays it on a fresh mask
 * built from the text as it was before the edit. afterTextChanged applies the replay with replace
 * and writes the result back through format. The formatting flag silences all three callbacks
 * while format rewrites the field, so the rewrite is not taken for a user edit.
 */
package app.route;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import app.mask.MaskListener;
import routing.RouteResult;

/**
 * Formats an EditText's text through a mask as the user types. Each edit is read into a fresh
 * mask from createRoute(), so the field's text is the only state.
 */
public abstract class BaseRouteController implements TextWatcher {
    private EditText editText;
    private MaskListener listener;
    /**
     * True only while format rewrites the field; without it the replace would re-enter
     * afterTextChanged recursively.
     */
    private boolean formatting;
    private String oldText;
    private int start;
    private int removed;
    private CharSequence inserted;

    public abstract RouteResult createRoute();

    public void attachTo(EditText editText) {
        // Detaching first keeps one controller from watching two fields at once.
        detach();
        this.editText = editText;
        editText.addTextChangedListener(this);
        // Text already in the field is formatted as soon as the field is attached.
        refresh();
    }

    public void detach() {
        if (editText != null) {
            editText.removeTextChangedListener(this);
            editText = null;
        }
    }

    /** Formats the attached field's text again with a fresh mask. */
    protected void refresh() {
        if (editText != null) {
            RouteResult mask = createRoute();
            int cursor = mask.insertFront(editText.getText());
            format(editText.getText(), mask, cursor);
        }
    }

    public MaskListener getListener() {
        return listener;
    }

    public void setListener(MaskListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting) {
            oldText = s.toString();
            this.start = start;
            removed = count;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!formatting) {
            inserted = s.subSequence(start, start + count).toString();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        RouteResult mask = createRoute();
        // The mask is seeded with the text from before the edit, so replace can apply the removed
        // count and inserted characters at the positions the edit had.
        mask.insertFront(oldText);
        int cursor = mask.replace(start, removed, inserted);
        format(s, mask, cursor);
    }

    private void format(Editable s, RouteResult mask, int cursor) {
        String typed = s.toString();
        String formatted = mask.toString();
        // A listener returning true leaves the typed text and cursor as the user left them.
        if (listener != null && listener.beforeFormatting(typed, formatted)) {
            return;
        }
        formatting = true;
        // Equal text is not replaced, which avoids a needless change to the field.
        if (!formatted.equals(typed)) {
            s.replace(0, s.length(), formatted);
        }
        Selection.setSelection(s, cursor);
        // The flag is cleared before the listener runs, so any edit the listener makes is
        // formatted like a user edit.
        formatting = false;
        if (listener != null) {
            listener.afterTextChanged(this, formatted);
        }
    }
}
