package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The drag state shared by the panel animators: where the touch started, which way the finger
 * moves, how the drag should finish, and the view that fades with it.
 */
public abstract class BaseDragAnimator {

    public enum State {
        NONE,
        COLLAPSE,
        MAIN_SCREEN,
        EXPANDED,
        PRE_SCREEN
    }

    public enum Position {
        NONE,
        BOTTOM_POSITION,
        PRE_POSITION,
        MAIN_POSITION,
        TOP_POSITION
    }

    public enum MoveDirection {
        NONE,
        MOVE_UP,
        MOVE_DOWN
    }

    public enum FinishAction {
        UNKNOWN,
        MOVE_UP,
        MOVE_DOWN
    }

    /** The lowest top the dragged view may reach, in its parent. */
    protected int targetHeight;
    /** Raw Y of the last handled touch; -1 when no drag is going on. */
    protected int touchStartY = -1;
    protected boolean isEndHandled;
    protected boolean isDragStarted;
    /** The overlay that fades in as the panel opens and out as it closes. */
    @Nullable
    protected View alphaView;
    @Nullable
    private View attachedView;
    protected MoveDirection moveDirection = MoveDirection.NONE;
    protected FinishAction finishAction = FinishAction.UNKNOWN;
    /** The highest top the dragged view may reach: below the header and its rounded corner. */
    protected int currentOffset;

    protected BaseDragAnimator() {
        currentOffset = TaxophoneApplication.instance().getResources().getDimensionPixelSize(R.dimen.header_view_height_small)
                + TaxophoneApplication.instance().getResources().getDimensionPixelSize(R.dimen.main_screen_default_corner_radius);
    }

    /** The view the panel's drag moves. */
    public void attachTo(@Nullable View view) {
        attachedView = view;
    }

    public void setDragView(@Nullable View view) {
        attachTo(view);
    }

    @Nullable
    public View attachedView() {
        return attachedView;
    }

    /** Takes the direction from the move since the last handled touch; no move keeps the last. */
    protected void trackMovement(MotionEvent event) {
        if (touchStartY == -1) return;
        int delta = touchStartY - (int) event.getRawY();
        if (delta > 0) {
            moveDirection = MoveDirection.MOVE_UP;
        } else if (delta < 0) {
            moveDirection = MoveDirection.MOVE_DOWN;
        }
    }

    /** Eases a 0..1 fraction in, so a fade starts slowly: 0.5 gives 0.25. */
    protected float interpolate(float fraction) {
        float clamped = Math.min(Math.max(fraction, 0f), 1f);
        return clamped * clamped;
    }
}
