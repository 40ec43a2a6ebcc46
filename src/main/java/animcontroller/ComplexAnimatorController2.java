package animcontroller;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import app.animation.AnimationLayoutConfig;
import app.animation.AnimationStep;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;

/**
 * Builds the animation queues (played by AnimationQueueRunner) that move the bundle detail between
 * its modes: the panel of the middle container fades out and the mode's one fades in, over the
 * background that covers the map while a panel is open.
 */
public class ComplexAnimatorController2 extends AnimationLayoutConfig {

    private final ConstraintLayout root;

    public ComplexAnimatorController2(ConstraintLayout root) {
        this.root = root;
    }

    /** Measures the detail once it is laid out. */
    public void prepare(View view) {
        updateContentHeight(view);
    }

    /** A queue with nothing to play. */
    public Queue<AnimationStep> getEmptyLink() {
        return createQueue();
    }

    /**
     * Into the mode: the middle container fades out and before runs; then, unless the mode is
     * NONE, the background shows and the middle container fades in; after runs last.
     */
    public Queue<AnimationStep> createShowLink(BundlesStatusActivity.DisplayMode mode,
                                               @Nullable PropertyAnimation.AnimationEndListener before,
                                               PropertyAnimation.AnimationEndListener after) {
        View middle = root.findViewById(R.id.middle_container);
        Queue<AnimationStep> link = createQueue();
        link.add(new AnimationStep(Collections.singletonList(fade(middle, false, closeDuration)), before));
        List<PropertyAnimation> show = new ArrayList<>();
        if (mode != BundlesStatusActivity.DisplayMode.NONE) {
            View background = root.findViewById(R.id.background_view);
            background.setVisibility(View.VISIBLE);
            middle.setVisibility(View.VISIBLE);
            show.add(fade(middle, true, openDuration));
            show.add(fade(background, true, openDuration));
        } else {
            show.add(null);
        }
        link.add(new AnimationStep(show, after));
        return link;
    }

    /** The background fades out, and the top container with it when withTop; then the listener runs. */
    public Queue<AnimationStep> createHideLink(boolean withTop, PropertyAnimation.AnimationEndListener listener) {
        List<PropertyAnimation> hide = new ArrayList<>();
        hide.add(fade(root.findViewById(R.id.background_view), false, closeDuration));
        if (withTop) {
            hide.add(fade(root.findViewById(R.id.top_container), false, closeDuration));
        }
        Queue<AnimationStep> link = createQueue();
        link.add(new AnimationStep(hide, listener));
        return link;
    }

    private static PropertyAnimation fade(View view, boolean in, int duration) {
        return AnimationTypes.createAnimation(view, AnimationTypes.AnimatedProperty.ALPHA, in ? 0 : 1, in ? 1 : 0, duration);
    }
}
