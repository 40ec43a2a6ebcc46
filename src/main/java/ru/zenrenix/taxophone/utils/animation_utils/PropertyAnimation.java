/*
 * Wraps a ValueAnimator that runs a float between two ints and writes each value into one view
 * property: alpha directly, height and margins through the layout params. A cancelled flag, set by
 * cancel and cleared by start, limits the end listener to natural ends, because ValueAnimator also
 * reports an end after a cancel. The static helpers work on the view's own ViewPropertyAnimator
 * instead, for fades and vertical shifts.
 */
package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

/**
 * Animates one property of a view (height, alpha or a margin) from one value to another, and
 * tells its end listener once it ends on its own; a cancelled animation does not call it.
 */
public class PropertyAnimation {

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Duration in milliseconds of the static fades and shifts.
     */
    private static final int VISIBILITY_DURATION = 200;

    private final View view;
    private final AnimationTypes.AnimatedProperty property;
    private final ValueAnimator animator;
    @Nullable
    private AnimationEndListener endListener;
    private boolean cancelled;

    public PropertyAnimation(View view, AnimationTypes.AnimatedProperty property, int from, int to, int duration) {
        this.view = view;
        this.property = property;
        // Values run as floats; apply rounds them for the pixel properties.
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> apply((float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && endListener != null) {
                    endListener.onAnimationEnd();
                }
            }
        });
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void setOnEndListener(@Nullable AnimationEndListener endListener) {
        this.endListener = endListener;
    }

    public void start() {
        // Cleared before each start, so a run that follows a cancel can call the listener again.
        cancelled = false;
        animator.start();
    }

    public void cancel() {
        cancelled = true;
        animator.cancel();
    }

    private void apply(float value) {
        if (property == AnimationTypes.AnimatedProperty.ALPHA) {
            view.setAlpha(value);
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        // Pixel properties take the rounded value: 37.5 becomes 38, 37.4 becomes 37.
        int size = Math.round(value);
        if (property == AnimationTypes.AnimatedProperty.HEIGHT) {
            // Height works with any layout params. Margins are written only when the params carry
            // them; otherwise the value is dropped, but the params are still set again.
            params.height = size;
        } else if (params instanceof ViewGroup.MarginLayoutParams) {
            // Any property other than ALPHA, HEIGHT and MARGIN_BOTTOM lands in the top margin.
            if (property == AnimationTypes.AnimatedProperty.MARGIN_BOTTOM) {
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = size;
            } else {
                ((ViewGroup.MarginLayoutParams) params).topMargin = size;
            }
        }
        // Setting the params back makes the view lay out again with the new size.
        view.setLayoutParams(params);
    }

    /**
     * Fades the view in (made visible first) or out (gone at the end); endAction runs when the
     * fade ends.
     */
    public static void animateVisibility(@Nullable View view, boolean visible, @Nullable Runnable endAction) {
        if (view == null) return;
        // Cancelling first stops an earlier fade. Its end action, such as going gone, then does
        // not run, because ViewPropertyAnimator skips end actions on cancel.
        view.animate().cancel();
        // Only a hidden view starts from alpha 0; one already visible fades from its current
        // alpha.
        if (visible && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(visible ? 1f : 0f).setDuration(VISIBILITY_DURATION).withEndAction(() -> {
            if (!visible) {
                view.setVisibility(View.GONE);
            }
            if (endAction != null) {
                endAction.run();
            }
        }).start();
    }

    /** Moves the view up by offset pixels from where the layout put it. */
    public static void animateTranslation(@Nullable View view, int offset) {
        if (view == null) return;
        // A negative translation moves the view up: an offset of 40 gives translationY -40.
        view.animate().translationY(-offset).setDuration(VISIBILITY_DURATION).start();
    }

    public static void cancel(@Nullable View view) {
        if (view != null) {
            view.animate().cancel();
        }
    }
}
