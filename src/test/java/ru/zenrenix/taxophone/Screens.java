package ru.zenrenix.taxophone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finds the rows a screen shows, by the id of their text, and taps what a user sees. */
final class Screens {
    /** Taps the view as a user does, who taps only what the screen shows (see seen), at its middle inside the window and under no background drawn after it, and only what takes taps (enabled). */
    static void tap(View v) {
        seen(v);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        int x = at[0] + v.getWidth() / 2, y = at[1] + v.getHeight() / 2;
        assertTrue(v + "'s middle " + x + "," + y + " is outside the window", x < v.getRootView().getWidth() && y < v.getRootView().getHeight());
        View over = over(v, x, y);
        assertTrue(v + "'s middle " + x + "," + y + " is under " + over, over == null);
        assertTrue(v + " is disabled", v.isEnabled());
        v.performClick();
    }

    /** The view drawn after v whose background paints the point x,y of v (its middle, where a finger lands); null where none does. */
    private static View over(View v, int x, int y) {
        for (View branch = v; branch.getParent() instanceof ViewGroup; branch = (View) branch.getParent()) {
            ViewGroup parent = (ViewGroup) branch.getParent();
            for (int i = parent.indexOfChild(branch) + 1; i < parent.getChildCount(); i++) {
                View over = paintedAt(parent.getChildAt(i), x, y);
                if (over != null) return over;
            }
        }
        return null;
    }

    /** A finger swipes across the middle of the view by the fraction of its width (negative: to the left), as the window hands a user's touch on. */
    static void swipe(View v, float fraction) {
        seen(v);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() * (fraction > 0 ? 0.2f : 0.8f), y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + v.getWidth() * fraction * i / 10, y, 0);
            v.getRootView().dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** A user sees the view: it is shown, neither it nor an ancestor is transparent (alpha 0), and part of it is inside the window. */
    static void seen(View v) {
        assertTrue(v + " is not shown", v.isShown());
        for (View a = v; a != null; a = a.getParent() instanceof View ? (View) a.getParent() : null) {
            assertTrue(v + " is transparent (alpha 0 on " + a + ")", a.getAlpha() > 0);
        }
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        View window = v.getRootView();
        assertTrue(v + " at " + at[0] + "," + at[1] + " (" + v.getWidth() + "x" + v.getHeight() + ") is outside the window",
                v.isAttachedToWindow() && at[0] < window.getWidth() && at[0] + v.getWidth() > 0 && at[1] < window.getHeight() && at[1] + v.getHeight() > 0);
    }

    /** The view of the tree, drawn last, whose background paints the point of the screen; null where none does. */
    private static View paintedAt(View v, int x, int y) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (!v.isShown() || v.getAlpha() == 0 || x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return null;
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            View painted = paintedAt(((ViewGroup) v).getChildAt(i), x, y);
            if (painted != null) return painted;
        }
        return v.getBackground() != null && v.getBackground().getAlpha() > 0 ? v : null;
    }

    static List<TextView> texts(Activity screen, int id) {
        List<TextView> found = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), id, found);
        return found;
    }

    static String names(List<TextView> rows) {
        List<String> names = new ArrayList<>();
        for (TextView row : rows) names.add(row.getText().toString());
        return names.toString();
    }

    private static void collect(View v, int id, List<TextView> found) {
        if (v.getId() == id && v instanceof TextView) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, found);
        }
    }
}
