package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.animation.AnimationQueueRunner;
import app.animation.AnimationStep;

/**
 * Slides a panel with a background between two top margins: shows and hides it, and follows a
 * finger dragging it down; let go past a quarter of the way, it leaves, else it goes back.
 */
public class DragAnimator extends BaseDragAnimator {

    public interface Listener {
        void onDragStarted();
    }

    /**
     * The views of one panel. Animations run the panel's top margin from from to to; a drag
     * starts at from (the panel shown) and leaves towards to.
     */
    public static class Params {
        final View background;
        final View container;
        final View content;
        final View draggable;
        final int from;
        final int to;
        @Nullable
        final MotionEvent motionEvent;
        @Nullable
        final PropertyAnimation.AnimationEndListener endListener;

        public Params(View background, View container, View content, View draggable, int from, int to,
                      @Nullable MotionEvent motionEvent, @Nullable PropertyAnimation.AnimationEndListener endListener) {
            this.background = background;
            this.container = container;
            this.content = content;
            this.draggable = draggable;
            this.from = from;
            this.to = to;
            this.motionEvent = motionEvent;
            this.endListener = endListener;
        }
    }

    private static final int DURATION = 250;

    private final AnimationQueueRunner runner = new AnimationQueueRunner();

    public void animateShow(Params params) {
        run(params, params.from, params.to, 0, 1, params.endListener);
    }

    public void animateHide(Params params) {
        run(params, params.from, params.to, 1, 0, params.endListener);
    }

    public void handleTouch(Params params, @Nullable Listener listener) {
        MotionEvent event = params.motionEvent;
        if (event == null) return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchStartY = (int) event.getRawY();
            isDragStarted = false;
        } else if (action == MotionEvent.ACTION_MOVE && touchStartY != -1) {
            if (!isDragStarted) {
                isDragStarted = true;
                if (listener != null) {
                    listener.onDragStarted();
                }
            }
            trackMovement(event);
            int margin = Math.max(params.from, topMargin(params.container) + (int) event.getRawY() - touchStartY);
            setTopMargin(params.container, margin);
            setTopMargin(params.draggable, margin);
            touchStartY = (int) event.getRawY();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isDragStarted) {
                int margin = topMargin(params.container);
                if (params.to != params.from && (float) (margin - params.from) / (params.to - params.from) > 0.25f) {
                    run(params, margin, params.to, 1, 0, params.endListener);
                } else {
                    run(params, margin, params.from, 1, 1, null);
                }
            }
            touchStartY = -1;
            isDragStarted = false;
            moveDirection = MoveDirection.NONE;
        }
    }

    private void run(Params params, int marginFrom, int marginTo, int alphaFrom, int alphaTo,
                     @Nullable PropertyAnimation.AnimationEndListener endListener) {
        List<PropertyAnimation> animations = new ArrayList<>();
        animations.add(new PropertyAnimation(params.container, AnimationTypes.AnimatedProperty.MARGIN_TOP, marginFrom, marginTo, DURATION));
        animations.add(new PropertyAnimation(params.draggable, AnimationTypes.AnimatedProperty.MARGIN_TOP, marginFrom, marginTo, DURATION));
        for (View view : new View[]{params.background, params.container, params.content, params.draggable}) {
            view.setAlpha(alphaFrom);
            animations.add(new PropertyAnimation(view, AnimationTypes.AnimatedProperty.ALPHA, alphaFrom, alphaTo, DURATION));
        }
        Queue<AnimationStep> steps = new LinkedList<>();
        steps.add(new AnimationStep(animations, null));
        runner.start(steps, new LinkedList<>(), endListener);
    }

    private static int topMargin(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).topMargin : 0;
    }

    private static void setTopMargin(View view, int margin) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = margin;
            view.setLayoutParams(params);
        }
    }
}
