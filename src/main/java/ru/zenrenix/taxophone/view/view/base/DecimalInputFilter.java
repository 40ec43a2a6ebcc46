package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets a number field hold digits with at most one decimal separator ('.' or ','). */
public class DecimalInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                + dest.subSequence(dend, dest.length());
        return result.matches("[0-9\\s]*([.,][0-9]*)?") ? null : "";
    }
}
