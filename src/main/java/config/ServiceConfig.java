package config;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

import app.animation.AnimationLayoutConfig;
import app.animation.AnimationStep;
import menu.MenuDisplayingType;
import session.UserSession;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.ExpandableButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.PreOrderView;

/**
 * Builds the main menu's animation queues (played by AnimationQueueRunner) and answers which
 * panels the screen being shown needs. The last queue built is kept: while the runner still holds
 * steps of it, the menu is busy.
 */
public class ServiceConfig extends AnimationLayoutConfig {

    private final ViewGroup allMenuContainer;
    private final ExpandableButtonsView bottomView;
    private final PreOrderView preOrderView;
    private final CrewTypeSelectView crewTypesView;

    private MenuDisplayingType displayingType = MenuDisplayingType.NOTHING_SELECTED;
    private Queue<AnimationStep> queue;

    public ServiceConfig(ViewGroup allMenuContainer, ExpandableButtonsView bottomView,
                         PreOrderView preOrderView, CrewTypeSelectView crewTypesView) {
        this.allMenuContainer = allMenuContainer;
        this.bottomView = bottomView;
        this.preOrderView = preOrderView;
        this.crewTypesView = crewTypesView;
    }

    public void measure(View animationTarget) {
        updateContentHeight(animationTarget);
    }

    public void setDisplayingType(MenuDisplayingType type) {
        displayingType = type;
    }

    public void setCurrentType(MenuDisplayingType type) {
        setDisplayingType(type);
    }

    public void setDisplayState(MenuDisplayingType type) {
        setDisplayingType(type);
    }

    public void onDisplayingTypeChanged(MenuDisplayingType type) {
        setDisplayingType(type);
    }

    public Queue<AnimationStep> createEmptyQueue() {
        return queue = createQueue();
    }

    /** The last queue built; what the runner has not played of it yet. */
    public Queue<AnimationStep> getQueue() {
        return queue != null ? queue : createEmptyQueue();
    }

    public boolean isBusy() {
        return queue != null && !queue.isEmpty();
    }

    /** One step fading the buttons out (hide) or in. */
    public Queue<AnimationStep> createQueue(boolean hide, PropertyAnimation.AnimationEndListener l) {
        return fadeQueue(hide, l, bottomView);
    }

    /** One step fading the container of the main screen's crew types and pre-order panel out (hide) or in. */
    public Queue<AnimationStep> createMainScreenQueue(boolean hide, PropertyAnimation.AnimationEndListener l) {
        return fadeQueue(hide, l, allMenuContainer.findViewById(R.id.crew_types_view_container));
    }

    /** The map is not moved by the menu: an empty queue. */
    public Queue<AnimationStep> createMapQueue() {
        return createQueue();
    }

    /** The map follows the menu by its padding (updateMapPadding), and the menu stays: one step of no animation. */
    public Queue<AnimationStep> createMapMoveQueue(boolean hide, PropertyAnimation.AnimationEndListener l) {
        Queue<AnimationStep> moveQueue = createQueue();
        moveQueue.add(new AnimationStep(Collections.singletonList(null), l));
        return moveQueue;
    }

    /**
     * Moves to type: the menu content fades out and the first callback swaps it, then it fades in
     * and the second callback runs; further callbacks follow one step each.
     */
    public Queue<AnimationStep> createTransitionQueue(MenuDisplayingType type, PropertyAnimation.AnimationEndListener... callbacks) {
        setDisplayingType(type);
        View content = allMenuContainer.findViewById(R.id.main_view_container);
        List<PropertyAnimation.AnimationEndListener> listeners = Arrays.asList(callbacks);
        queue = createQueue();
        for (int i = 0; i < Math.max(callbacks.length, 2); i++) {
            List<PropertyAnimation> animations = new ArrayList<>();
            if (i < 2 && content != null) {
                animations.add(AnimationTypes.createAnimation(content, AnimationTypes.AnimatedProperty.ALPHA,
                        i == 0 ? 1 : 0, i == 0 ? 0 : 1, i == 0 ? closeDuration : openDuration));
            } else {
                // A null entry counts as done at once, so a callback-only step still completes.
                animations.add(null);
            }
            queue.add(new AnimationStep(animations, getItemAt(listeners, i)));
        }
        return queue;
    }

    public Queue<AnimationStep> buildTransitionQueue(MenuDisplayingType type, PropertyAnimation.AnimationEndListener... callbacks) {
        return createTransitionQueue(type, callbacks);
    }

    /** As createTransitionQueue, then the crew types and the buttons, which its callbacks may make transparent, fade in. */
    public Queue<AnimationStep> createMenuQueue(MenuDisplayingType type, PropertyAnimation.AnimationEndListener... callbacks) {
        Queue<AnimationStep> menuQueue = createTransitionQueue(type, callbacks);
        menuQueue.add(new AnimationStep(Collections.singletonList(null), () -> {
            crewTypesView.animate().alpha(1f).setDuration(openDuration).start();
            bottomView.animate().alpha(1f).setDuration(openDuration).start();
        }));
        return menuQueue;
    }

    public Queue<AnimationStep> createQueueForType(MenuDisplayingType type, PropertyAnimation.AnimationEndListener... callbacks) {
        return createTransitionQueue(type, callbacks);
    }

    private Queue<AnimationStep> fadeQueue(boolean hide, PropertyAnimation.AnimationEndListener l, View... views) {
        List<PropertyAnimation> animations = new ArrayList<>();
        for (View view : views) {
            if (view != null) {
                animations.add(AnimationTypes.createAnimation(view, AnimationTypes.AnimatedProperty.ALPHA,
                        hide ? 1 : 0, hide ? 0 : 1, hide ? closeDuration : openDuration));
            }
        }
        queue = createQueue();
        queue.add(new AnimationStep(animations.isEmpty() ? Collections.singletonList(null) : animations, l));
        return queue;
    }

    /** The visible tariffs, or null when there are none. */
    public List<CrewType> getCurrentCrewTypes() {
        List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(true);
        return crewTypes == null || crewTypes.isEmpty() ? null : crewTypes;
    }

    public boolean hasCrewTypes() {
        return getCurrentCrewTypes() != null;
    }

    public boolean isCrewTypesEnabled() {
        return hasCrewTypes();
    }

    /** Tariffs that group sub-tariffs are chosen through the group view instead of the panel. */
    public boolean isCrewGroupTypeMode() {
        List<CrewType> crewTypes = getCurrentCrewTypes();
        if (crewTypes != null) {
            for (CrewType crewType : crewTypes) {
                if (crewType.isGroup()) return true;
            }
        }
        return false;
    }

    /** The only tariff when there is one and it is hidden, so it is ordered without the panel. */
    public CrewType getSingleHiddenCrewType() {
        List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);
        return crewTypes.size() == 1 && crewTypes.get(0).isHidden() ? crewTypes.get(0) : null;
    }

    public void addCrewTypeView(View view) {
        ViewGroup container = allMenuContainer.findViewById(R.id.crew_types_view_container);
        if (container != null && view != null && view.getParent() == null) {
            container.addView(view);
        }
    }

    public boolean isCrewTypesPanelEnabled() {
        return hasCrewTypes() && !isCrewGroupTypeMode();
    }

    /** The main screen and crew selection show the tariffs panel. */
    public boolean needShowCrewTypes() {
        return hasCrewTypes() && (displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.SELECTING_CREW);
    }

    public boolean showsCrewTypes() {
        return needShowCrewTypes();
    }

    public boolean isCrewTypesShown() {
        return crewTypesView != null && crewTypesView.getParent() != null && crewTypesView.getVisibility() == View.VISIBLE;
    }

    public boolean isCrewTypesPanelVisible() {
        return isCrewTypesShown() && crewTypesView.getAlpha() > 0;
    }

    public boolean isPartnerShown() {
        return displayingType == MenuDisplayingType.PARTNER;
    }

    public boolean hasAdditionalGroup() {
        View group = bottomView != null ? bottomView.getAdditionalGroup() : null;
        return group instanceof ViewGroup && ((ViewGroup) group).getChildCount() > 0;
    }

    public boolean isAdditionalGroupEnabled() {
        return hasAdditionalGroup();
    }

    /** The height of the line between the menu content and the buttons. */
    public int getSeparatorHeight() {
        return bottomView != null ? AnimationTypes.measureHeight(bottomView.getBottomSeparator()) : 0;
    }

    public boolean needShowAdditionalGroupOnMain() {
        return hasAdditionalGroup() && displayingType == MenuDisplayingType.NOTHING_SELECTED;
    }

    public boolean needShowPreOrderView() {
        return preOrderView != null && preOrderView.needsDisplay();
    }

    public boolean needKeepBottomView() {
        return hasAdditionalGroup() || needShowPreOrderView();
    }
}
