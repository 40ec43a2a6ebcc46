package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/** Ready-made animations. */
public class PropertyAnimations {
    private static final int PULSE_DURATION = 800;

    /** A pulse: the view fades in, again and again until its end listener is dropped. */
    public static PropertyAnimation create(View view) {
        PropertyAnimation animation = new PropertyAnimation(view, AnimationTypes.AnimatedProperty.ALPHA, 0, 1, PULSE_DURATION);
        animation.setOnEndListener(animation::start);
        return animation;
    }
}
