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
import dragcallbacks.BundleDetailCallbacks;
import dragparams.DragParams;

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
    /** The panel a drag of the bundle detail resizes, and its height and the touch's raw Y at the start. */
    @Nullable
    private View attachedView;
    private int downHeight;
    private int downY;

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

    /**
     * A touch of the bundle detail's panel: a drag resizes the middle container under the finger,
     * from collapsed up to the room the root leaves between the top and the bottom containers, and
     * fades the background in with it; let go, the panel rests expanded when the finger last moved
     * up, else collapsed, and the callbacks learn which.
     */
    public void onDrag(DragParams params, BundleDetailCallbacks callbacks) {
        MotionEvent event = params.getEvent();
        View middle = params.getMiddleContainer();
        if (event == null || middle == null) return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = touchStartY = (int) event.getRawY();
            downHeight = middle.getVisibility() == View.VISIBLE ? middle.getHeight() : collapsedHeight();
            isDragStarted = false;
            moveDirection = MoveDirection.NONE;
        } else if (action == MotionEvent.ACTION_MOVE && touchStartY != -1) {
            if (!isDragStarted) {
                isDragStarted = true;
                callbacks.onDragStarted();
            }
            trackMovement(event);
            touchStartY = (int) event.getRawY();
            int max = params.getRootView().getHeight() - params.getDraggableContainer().getHeight()
                    - params.getTopContainer().getHeight() - params.getBottomContainer().getHeight();
            int height = Math.max(collapsedHeight(), Math.min(max, downHeight + downY - touchStartY));
            AnimationTypes.setViewHeight(middle, height);
            View background = params.getBackgroundView();
            if (background != null && max > 0) {
                background.setVisibility(View.VISIBLE);
                background.setAlpha((float) height / max);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (isDragStarted) {
                if (moveDirection == MoveDirection.MOVE_UP) {
                    callbacks.onExpanded();
                } else {
                    callbacks.onCollapsed();
                }
            }
            touchStartY = -1;
            isDragStarted = false;
            moveDirection = MoveDirection.NONE;
        }
    }

    /** The middle panel's height when collapsed: none. */
    public int collapsedHeight() {
        return 0;
    }

    public void attachTo(View view) {
        attachedView = view;
    }

    @Nullable
    public View attachedView() {
        return attachedView;
    }

    public void collapse(View view) {
        AnimationTypes.collapse(view);
    }

    /** The panel takes its content's height back. */
    public void expand(View view) {
        AnimationTypes.resetView(view);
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
