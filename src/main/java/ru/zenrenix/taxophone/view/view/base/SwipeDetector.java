/*
 * Classifies a one-finger gesture by its direction. handleTouch records the raw start point on
 * ACTION_DOWN. On ACTION_MOVE it calls onSwipe with the dominant axis once the finger has moved
 * the system touch slop. On ACTION_UP or ACTION_CANCEL it reports NOT_DETECTED if no direction
 * fired. The shared detected flag limits onSwipe to one call between a down and an up.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** Tells, once per gesture, which way the touches fed to it move: up, down, left or right. */
public abstract class SwipeDetector {

    public enum SwipeDirection {
        UP, DOWN, LEFT, RIGHT, NOT_DETECTED
    }

    /** Held by the main menu for the detected swipes; nothing is called on it yet. */
    public interface Callback {
    }

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean detected;

    public SwipeDetector(Context context) {
        // The slop is in pixels, scaled for screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onSwipe(SwipeDirection direction);

    public void handleTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-relative, so the start point stays comparable even if
                // the view moves under the finger.
                startX = event.getRawX();
                startY = event.getRawY();
                detected = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                // Either axis alone reaching the slop is enough: with a slop of 16, dx 10 and dy
                // -16 fire.
                if (!detected && Math.max(Math.abs(dx), Math.abs(dy)) >= touchSlop) {
                    detected = true;
                    // Vertical wins only when strictly larger, so dx -16 and dy 16 give LEFT,
                    // while dx 10 and dy -16 give UP.
                    onSwipe(Math.abs(dy) > Math.abs(dx) ? dy < 0 ? SwipeDirection.UP : SwipeDirection.DOWN
                            : dx < 0 ? SwipeDirection.LEFT : SwipeDirection.RIGHT);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap, or movement that never reached the slop, ends as NOT_DETECTED.
                if (!detected) onSwipe(SwipeDirection.NOT_DETECTED);
                detected = false;
                break;
            default:
                break;
        }
    }
}
