/*
 * Holds fixed timing and layout values for animations and creates the queues that
 * AnimationQueueRunner consumes. The constructor sets every duration and offset to a constant and
 * derives the header height from the status bar plus a dimension resource. Only contentHeight
 * changes later, through updateContentHeight, and subclasses read it.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import helpers.ScreenUtils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;

public class AnimationLayoutConfig {

    private final boolean hasTransitions;
    protected final Resources resources;
    protected final int openDuration;
    protected final int closeDuration;
    protected final int shortDuration;
    protected final int minDuration;
    protected final int startOffset;
    protected final int stepSize;
    protected final int endOffset;
    protected final int headerHeight;
    private final int maxItems;
    protected int contentHeight;

    public AnimationLayoutConfig() {
        this.hasTransitions = false;
        this.maxItems = 10;
        this.openDuration = 400;
        this.closeDuration = 300;
        this.shortDuration = 150;
        this.minDuration = 100;
        this.startOffset = 0;
        this.stepSize = 1;
        // With stepSize 1, endOffset is 2.
        this.endOffset = this.stepSize * 2;
        // This runs before resources is assigned, so computeHeaderHeight fetches Resources from
        // the application itself.
        this.headerHeight = computeHeaderHeight();
        this.resources = TaxophoneApplication.instance().getResources();
    }

    private int computeHeaderHeight() {
        // The cast truncates the float dimension before the status bar height is added.
        return ScreenUtils.getStatusBarHeight() + (int)
                TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
    }

    public void updateContentHeight(View animationTarget) {
        // Content is at least one screen tall below the status bar: an 800 px target on a 1920 px
        // screen with a 60 px status bar gives 1860.
        contentHeight = Math.max(animationTarget.getHeight(), ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight());
    }

    protected PropertyAnimation.AnimationEndListener getItemAt(List<PropertyAnimation.AnimationEndListener> items, int index) {
        PropertyAnimation.AnimationEndListener listener = null;

        // Returns null instead of throwing when the list is null or the index is past its end.
        if (items != null && index < items.size()) {
            listener = items.get(index);
        }

        return listener;
    }

    public Queue<AnimationStep> createQueue() {
        return new LinkedList<>();
    }
}
