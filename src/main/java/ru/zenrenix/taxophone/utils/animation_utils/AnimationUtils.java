package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.animation.AnimationQueueRunner;
import app.animation.AnimationStep;

/**
 * The main screen's menu animations: the address panel growing for the arrival rows and shrinking
 * back, the menu tabs, and the map's location button that stays above the menu.
 */
public final class AnimationUtils {

    private static final int DURATION = 200;

    private AnimationUtils() {
    }

    public static void animateVisibility(@Nullable View view, boolean visible, @Nullable Runnable endAction) {
        PropertyAnimation.animateVisibility(view, visible, endAction);
    }

    public static int measureHeight(View view) {
        return AnimationTypes.measureHeight(view);
    }

    /** The location button's offset above the menu: tabs height, crew types height and a margin. */
    public static int sumHeights(int tabsHeight, int crewTypesHeight, int margin) {
        return tabsHeight + crewTypesHeight + margin;
    }

    public static void animateTabsShow(View buttonsView, View locationButton, int offset) {
        PropertyAnimation.animateVisibility(buttonsView, true, null);
        PropertyAnimation.animateTranslation(locationButton, offset);
    }

    /** In special-transport mode the button takes its place at once, without animation. */
    public static void animateTabsHide(View buttonsView, View locationButton, boolean jaldaToMode, int offset) {
        if (jaldaToMode) {
            PropertyAnimation.cancel(locationButton);
            locationButton.setTranslationY(-offset);
        } else {
            PropertyAnimation.animateTranslation(locationButton, offset);
        }
    }

    /**
     * The address panel grows from from to to while the arrival rows and the dividers fade in and
     * the location button rises by the same height; listener is told when all have ended.
     */
    public static void animateMenuExpand(View arrivalViews, View departureContainer, View panel, View[] dividers,
                                         View locationButton, int from, int to, int offset,
                                         @Nullable AnimationTypes.OnFinishListener listener) {
        List<PropertyAnimation> animations = new ArrayList<>();
        animations.add(new PropertyAnimation(panel, AnimationTypes.AnimatedProperty.HEIGHT, from, to, DURATION));
        arrivalViews.setVisibility(View.VISIBLE);
        animations.add(new PropertyAnimation(arrivalViews, AnimationTypes.AnimatedProperty.ALPHA, 0, 1, DURATION));
        addFades(animations, dividers, 0, 1);
        PropertyAnimation.animateTranslation(locationButton, offset + to - from);
        run(animations, listener);
    }

    /** The reverse of animateMenuExpand: the panel goes back to from and the rows fade out. */
    public static void animateMenuCollapse(View arrivalViews, View departureContainer, View panel, View[] dividers,
                                           View locationButton, View tabsAndButtonView, int from, int offset,
                                           @Nullable AnimationTypes.OnFinishListener listener) {
        List<PropertyAnimation> animations = new ArrayList<>();
        animations.add(new PropertyAnimation(panel, AnimationTypes.AnimatedProperty.HEIGHT, panel.getHeight(), from, DURATION));
        animations.add(new PropertyAnimation(arrivalViews, AnimationTypes.AnimatedProperty.ALPHA, 1, 0, DURATION));
        addFades(animations, dividers, 1, 0);
        PropertyAnimation.animateTranslation(locationButton, offset);
        run(animations, () -> {
            arrivalViews.setVisibility(View.GONE);
            if (listener != null) {
                listener.onFinish();
            }
        });
    }

    private static void addFades(List<PropertyAnimation> animations, @Nullable View[] views, int from, int to) {
        if (views == null) return;
        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                animations.add(new PropertyAnimation(view, AnimationTypes.AnimatedProperty.ALPHA, from, to, DURATION));
            }
        }
    }

    private static void run(List<PropertyAnimation> animations, @Nullable AnimationTypes.OnFinishListener listener) {
        Queue<AnimationStep> steps = new LinkedList<>();
        steps.add(new AnimationStep(animations, null));
        new AnimationQueueRunner().start(steps, new LinkedList<>(), listener == null ? null : listener::onFinish);
    }
}
