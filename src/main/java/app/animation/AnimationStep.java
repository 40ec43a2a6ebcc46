/*
 * A group of animations that run together, with an optional callback and a counter of how many
 * have ended. AnimationQueueRunner increments the counter and resets it when the step completes.
 */
package app.animation;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

public class AnimationStep {

    private final PropertyAnimation.AnimationEndListener callback;
    private final List<PropertyAnimation> animations;
    private int counter;

    public AnimationStep(List<PropertyAnimation> animations, PropertyAnimation.AnimationEndListener callback) {
        this.animations = animations;
        this.callback = callback;
    }

    public int getCounter() {
        return counter;
    }

    public PropertyAnimation.AnimationEndListener getCallback() {
        return callback;
    }

    public List<PropertyAnimation> getAnimations() {
        // A null list reads as empty, so the runner completes such a step immediately. Each of
        // these calls returns a new list.
        return animations != null ? animations : new ArrayList<>(0);
    }

    public void increment() {
        counter++;
    }

    public void reset() {
        counter = 0;
    }
}
