package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import callbacks.BundleDetailCallbacks;

/**
 * Lets the finger resize a detail panel between its short and its full height: dragging up grows
 * it, dragging down shrinks it, and the background under it fades with the size. Let go, the panel
 * goes on the way the finger last moved and the callbacks learn where it came to rest.
 */
public class DragHelper extends BaseDragAnimator {

    /** One touch on the panel's handle, with the panel's views and sizes at that moment. */
    public static class DragParams {
        final MotionEvent event;
        /** The handle's top in its parent when the touch came. */
        public final int draggableTop;
        final int minSize;
        final int maxSize;
        final View detailView;
        final View draggableView;
        final View background;
        final Position position;

        public DragParams(MotionEvent event, int draggableTop, int minSize, int maxSize, View detailView,
                          View draggableView, View background, Position position) {
            this.event = event;
            this.draggableTop = draggableTop;
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.detailView = detailView;
            this.draggableView = draggableView;
            this.background = background;
            this.position = position;
        }
    }

    private static final int DURATION = 150;

    @Nullable
    private BundleDetailCallbacks callbacks;
    /** Raw Y of the touch that began the drag, and the panel's height then. */
    private int downY;
    private int downHeight;

    public void attach(@Nullable BundleDetailCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void handleTouch(@Nullable DragParams params) {
        if (params == null || params.event == null || params.maxSize <= params.minSize) return;
        MotionEvent event = params.event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = (int) event.getRawY();
            downHeight = params.detailView.getHeight();
            touchStartY = downY;
            isDragStarted = false;
            moveDirection = MoveDirection.NONE;
        } else if (action == MotionEvent.ACTION_MOVE && touchStartY != -1) {
            if (!isDragStarted) {
                isDragStarted = true;
                if (callbacks != null) callbacks.updateStatisticsBackground();
            }
            trackMovement(event);
            touchStartY = (int) event.getRawY();
            int height = Math.min(params.maxSize, Math.max(params.minSize, downHeight + downY - touchStartY));
            AnimationTypes.setViewHeight(params.detailView, height);
            params.background.setAlpha(fraction(params, height));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isDragStarted) {
                boolean expand = moveDirection == MoveDirection.MOVE_UP
                        || (moveDirection == MoveDirection.NONE && params.position == Position.TOP_POSITION);
                settle(params, expand);
            }
            touchStartY = -1;
            isDragStarted = false;
            moveDirection = MoveDirection.NONE;
        }
    }

    private static float fraction(DragParams params, int height) {
        return (float) (height - params.minSize) / (params.maxSize - params.minSize);
    }

    /** Runs the panel to its full or short height; at full height the content takes its own height back at the end. */
    private void settle(DragParams params, boolean expand) {
        int height = params.detailView.getHeight();
        int target = expand ? params.maxSize : params.minSize;
        PropertyAnimation size = AnimationTypes.createAnimation(params.detailView, AnimationTypes.AnimatedProperty.HEIGHT, height, target, DURATION);
        size.setOnEndListener(() -> onSettled(params.detailView, expand));
        size.start();
        params.background.animate().alpha(expand ? 1f : 0f).setDuration(DURATION).start();
    }

    private void onSettled(View detailView, boolean expanded) {
        if (expanded) AnimationTypes.resetView(detailView);
        if (callbacks != null) {
            if (expanded) {
                callbacks.onStatisticsExpanded();
            } else {
                callbacks.onStatisticsCollapsed();
            }
        }
    }
}
