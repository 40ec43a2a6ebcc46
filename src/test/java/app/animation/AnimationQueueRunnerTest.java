/*
 * Starts the runner with a base queue of two height steps and a dependent queue of one alpha step,
 * then advances the main looper and records each step's end and the run's end by name. The
 * recorded order shows that the side step ends at 30 ms without waiting for the base queue, that
 * the second base step has not changed its height when the first ends, and that the final callback
 * comes once, after all steps.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes.AnimatedProperty;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

/** The menu's transitions: each queue runs its steps one after another, one callback at the end. */
@RunWith(RobolectricTestRunner.class)
public class AnimationQueueRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);
    private final List<String> ends = new ArrayList<>();

    private View view() {
        View view = new View(context);
        // Each view starts at height 0 in a shared parent; the order of view() calls sets child
        // indexes, so getChildAt(1) in step is the second view.
        parent.addView(view, new FrameLayout.LayoutParams(100, 0));
        return view;
    }

    private AnimationStep step(View view, AnimatedProperty property, int to, int duration, String name) {
        return new AnimationStep(Collections.singletonList(new PropertyAnimation(view, property, 0, to, duration)),
                () -> ends.add(name.equals("first") ? "first with second at " + parent.getChildAt(1).getLayoutParams().height : name));
    }

    @Test
    public void stepsRunInTurnAndTheRunEndsOnceBothQueuesAreDone() {
        View first = view();
        View second = view();
        View side = view();
        Queue<AnimationStep> base = new LinkedList<>(Arrays.asList(
                step(first, AnimatedProperty.HEIGHT, 300, 100, "first"),
                step(second, AnimatedProperty.HEIGHT, 200, 100, "second")));
        Queue<AnimationStep> dependent = new LinkedList<>(Collections.singletonList(
                step(side, AnimatedProperty.ALPHA, 1, 30, "side")));

        new AnimationQueueRunner().start(base, dependent, () -> ends.add("all"));
        // Nothing ends inside start itself.
        assertEquals(Collections.emptyList(), ends);

        // 500 ms covers the base queue's two 100 ms steps run in turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The second step starts only when the first has ended, and the run ends once, last.
        assertEquals(Arrays.asList("side", "first with second at 0", "second", "all"), ends);
        assertEquals(300, first.getLayoutParams().height);
        assertEquals(200, second.getLayoutParams().height);
    }
}
