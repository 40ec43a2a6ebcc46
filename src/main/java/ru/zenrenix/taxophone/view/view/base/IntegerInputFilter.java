package ru.zenrenix.taxophone.view.view.base;

import android.text.InputFilter;
import android.text.Spanned;

/** Keeps the digits typed into a number field and the other characters it is allowed. */
public class IntegerInputFilter implements InputFilter {
    private String allowedChars = "";

    public void setAllowedChars(String allowedChars) {
        this.allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || allowedChars.indexOf(c) >= 0) kept.append(c);
        }
        return kept.length() == end - start ? null : kept;
    }
}
