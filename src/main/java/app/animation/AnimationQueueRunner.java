/*
 * Runs two queues of AnimationSteps side by side, one step at a time in each, and calls a single
 * completion callback once both have drained. start records the queues in AnimationState and
 * starts each one. Every step starts all of its animations, and its queue moves on only after each
 * animation has reported its end. The ready flag turns start into a no-op while a run is in
 * progress.
 */
package app.animation;

import java.util.Queue;

import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

public class AnimationQueueRunner {

    private final AnimationState queueState = new AnimationState();
    private final boolean animationsEnabled;
    private boolean ready;

    public AnimationQueueRunner() {
        this.animationsEnabled = false;
        this.ready = true;
    }

    public void start(Queue<AnimationStep> baseQueue, Queue<AnimationStep> dependentQueue,
                      PropertyAnimation.AnimationEndListener callback) {
        // ready becomes true again only when both queues are empty.
        if (baseQueue == null || dependentQueue == null || !ready) return;

        ready = false;

        queueState.setQueues(baseQueue, dependentQueue, callback);
        processQueue(baseQueue);
        processQueue(dependentQueue);
    }

    private void processQueue(Queue<AnimationStep> queue) {
        AnimationStep step = queue.peek();

        // Steps without animations finish at once: their callback fires and they are removed
        // before anything starts.
        while (step != null && step.getAnimations().isEmpty()) {
            if (step.getCallback() != null) {
                step.getCallback().onAnimationEnd();
            }
            queue.poll();
            step = queue.peek();
        }

        if (step == null) {
            // Each queue reaches this point when it drains. Only the second of the two to drain
            // finds both empty, fires the overall callback and clears the state.
            if (queueState.isPendingEmpty() && queueState.isRunningEmpty()) {
                queueState.invokeCallback();
                queueState.reset();
                ready = true;
            }
        } else {
            runStep(step, queue);
        }
    }

    private void runStep(AnimationStep step, Queue<AnimationStep> queue) {
        int maxCount = step.getAnimations().size();

        for (int i = 0; i < maxCount; i++) {
            PropertyAnimation animation = step.getAnimations().get(i);
            if (animation != null) {
                // maxCount is fixed when the step starts, and each end listener adds one to the
                // step's counter.
                animation.setOnEndListener(() -> onStepDone(step, queue, maxCount));
                animation.start();
            } else {
                // A null slot counts as finished immediately. With three slots and one null, the
                // null adds 1 here and the two animation ends bring the counter to 3.
                advanceStep(step, queue, maxCount);
            }
        }
    }

    private void onStepDone(AnimationStep step, Queue<AnimationStep> queue, int maxCount) {
        advanceStep(step, queue, maxCount);
    }

    private void advanceStep(AnimationStep step, Queue<AnimationStep> queue, int maxCount) {
        step.increment();
        // The step completes on the maxCount-th report. Its counter is reset so the same step
        // object can run again, and then the next step of this queue starts.
        if (step.getCounter() == maxCount) {
            if (step.getCallback() != null) {
                step.getCallback().onAnimationEnd();
            }
            step.reset();
            queue.poll();
            processQueue(queue);
        }
    }

    private static class AnimationState {
        private Queue<AnimationStep> pendingQueue;
        private Queue<AnimationStep> runningQueue;
        private PropertyAnimation.AnimationEndListener callback;

        private void setQueues(Queue<AnimationStep> baseQueue, Queue<AnimationStep> dependentQueue,
                               PropertyAnimation.AnimationEndListener queueCallback) {
            pendingQueue = baseQueue;
            runningQueue = dependentQueue;
            callback = queueCallback;
        }

        private void reset() {
            pendingQueue = null;
            runningQueue = null;
            callback = null;
        }

        private void invokeCallback() {
            if (callback != null) {
                callback.onAnimationEnd();
            }
        }

        private boolean isPendingEmpty() {
            // A null queue counts as empty.
            return pendingQueue != null && pendingQueue.isEmpty() || pendingQueue == null;
        }

        private boolean isRunningEmpty() {
            return runningQueue != null && runningQueue.isEmpty() || runningQueue == null;
        }
    }
}
