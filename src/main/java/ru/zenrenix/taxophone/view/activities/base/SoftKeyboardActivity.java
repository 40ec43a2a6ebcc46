/*
 * Soft-keyboard helpers for screens that hide or show the keyboard through InputMethodManager,
 * doing nothing when that service is unavailable.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardActivity extends LocationAwareActivity {
    protected void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(view, 0);
    }

    /** Brings the focused field into view above the keyboard. */
    protected void scrollToFocusedView(View view) {
        // The rectangle is the view's own bounds; false lets the scroll animate.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), false);
    }
}
