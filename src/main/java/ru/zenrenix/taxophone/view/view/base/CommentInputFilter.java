package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * The ride comment's filter: a typed line break becomes a space. The comment sent with the
 * feedback ends at the first blank line and the chosen points follow it one a line, so the
 * comment itself stays one paragraph.
 */
public class CommentInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            boolean lineBreak = c == '\n' || c == '\r';
            if (lineBreak && kept == null) {
                kept = new StringBuilder(source.subSequence(start, i));
            }
            if (kept != null) {
                kept.append(lineBreak ? ' ' : c);
            }
        }
        // null keeps the text as typed
        return kept;
    }
}
