package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/** Moves a bottom panel up or down by some dp, and back to its place. */
public class PanelAnimations {
    private static final int DURATION = 200;

    public static void shift(View view, int dp) {
        view.animate().translationY(dp * view.getResources().getDisplayMetrics().density).setDuration(DURATION);
    }

    public static void resetShift(View view) {
        view.animate().translationY(0f).setDuration(DURATION);
    }
}
