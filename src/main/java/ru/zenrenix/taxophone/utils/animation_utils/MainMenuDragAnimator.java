package ru.zenrenix.taxophone.utils.animation_utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CopyOnWriteArrayList;

import logging.AppLogger;
import ordering.OrderManager;
import helpers.ScreenUtils;
import touch.TouchEventParams;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.ExpandableButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuCallback;

/**
 * The five containers are looked up once in the constructor; touch handling and the state
 * animations do nothing while any of them is missing.
 */
public class MainMenuDragAnimator extends BaseDragAnimator {
    private final ViewGroup allMenuContainer;
    private final ViewGroup topViewContainer;
    private final ViewGroup mainViewContainer;
    private final ViewGroup crewTypesViewContainer;
    private final ViewGroup bottomViewContainer;

    /**
     * currentState is the state being left and nextState the one being entered; setNextState
     * shifts nextState into currentState before storing the new target.
     */
    private State currentState = State.NONE;
    private State nextState = State.NONE;

    /**
     * Target height of the main container when EXPANDED is entered from any position other than
     * BOTTOM_POSITION; it stays 0 until setExpandedHeight is called.
     */
    private int expandedHeight;
    /**
     * Target height of the main container when MAIN_SCREEN is entered from any state other than
     * COLLAPSE; it stays 0 until setMainScreenHeight is called.
     */
    private int mainScreenHeight;

    /**
     * Read by animateExpand, by the drag thresholds and by notifyMoveDownFinished; PRE_POSITION
     * makes the drag use the main container's tag height instead of computed heights.
     */
    private Position positionState = Position.NONE;
    /**
     * Animations of the current batch; canAnimate and animateViewsAppearance refuse to start while
     * it is non-empty. Iteration works on a snapshot, so removals made by end listeners cannot
     * disturb the loop in cancelAnimations.
     */
    private final CopyOnWriteArrayList<PropertyAnimation> runningAnimators = new CopyOnWriteArrayList<>();
    private final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

    private VelocityTracker velocityTracker;
    /**
     * Vertical speed in pixels per second from the latest move, positive when the finger moves
     * down the screen; updateFinishAction compares it against plus or minus 4000.
     */
    private float velocityY;
    /**
     * Bottom margin equal to minus the screen height, which puts the whole menu below the screen;
     * for a 2000 px screen it is -2000.
     */
    private final int offscreenMarginBottom;

    public MainMenuDragAnimator(@NonNull ViewGroup parent) {
        allMenuContainer = parent.findViewById(R.id.all_menu_container);
        topViewContainer = parent.findViewById(R.id.top_view_container);
        // The inherited alphaView becomes the top container, so every alpha animation built from
        // the field fades the header group.
        alphaView = topViewContainer;
        mainViewContainer = parent.findViewById(R.id.main_view_container);
        crewTypesViewContainer = parent.findViewById(R.id.crew_types_view_container);
        bottomViewContainer = parent.findViewById(R.id.bottom_view_container);

        offscreenMarginBottom = -ScreenUtils.getScreenHeight();
    }

    /**
     * Single entry point for the menu's touch stream; each call handles one MotionEvent and shares
     * drag state with the next call through inherited fields and the velocity tracker.
     */
    public void handleTouch(TouchEventParams touchEventParams, MainMenuCallback callback) {
        // Any missing view drops the event silently, so the tracker and drag state stay as the
        // previous event left them.
        if (touchEventParams == null || touchEventParams.motionEvent == null
                || allMenuContainer == null
                || mainViewContainer == null
                || topViewContainer == null
                || crewTypesViewContainer == null || bottomViewContainer == null
                || touchEventParams.bottomExpandedView == null
                || touchEventParams.bottomCollapsedView == null
                || touchEventParams.extraView == null
                || touchEventParams.secondExtraView == null) return;

        int action = touchEventParams.motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            initVelocityTracker();
            velocityTracker.addMovement(touchEventParams.motionEvent);
            // Computed at down so that isDraggedDown and updateFinishAction have a limit during
            // the gesture.
            targetHeight = computeTargetHeight(
                    allMenuContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    touchEventParams.bottomCollapsedView,
                    touchEventParams.bottomExpandedView,
                    touchEventParams.isMenuShown);
            // Raw screen Y is the baseline for the first move; moveViews advances it after every
            // resize, so each move applies only its own delta.
            touchStartY = (int) touchEventParams.motionEvent.getRawY();
        } else if (touchEventParams.motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The tracker is null when no down was seen or after onTouchMove handed the gesture
            // off; velocityY then stays at its reset value of 0, so no fling can be detected.
            if (velocityTracker != null) {
                int pointerId = touchEventParams.motionEvent.getPointerId(touchEventParams.motionEvent.getActionIndex());
                velocityTracker.addMovement(touchEventParams.motionEvent);
                // Units of 1000 make getYVelocity return pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                velocityY = velocityTracker.getYVelocity(pointerId);
            }
            // Reports onMenuOpened once per gesture; isDragStarted guards repeats until
            // resetDragState clears it.
            notifyDragStarted(callback);
            trackMovement(touchEventParams.motionEvent);
            onTouchMove(touchEventParams.motionEvent,
                    mainViewContainer,
                    topViewContainer,
                    touchEventParams.bottomExpandedView,
                    touchEventParams.bottomCollapsedView,
                    touchEventParams,
                    callback);
        } else if (touchEventParams.motionEvent.getAction() == MotionEvent.ACTION_UP || touchEventParams.motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            // The last velocity is already stored in velocityY, so the tracker can be recycled
            // before the finish decision.
            releaseVelocityTracker();
            // Recomputed from the current measurements, because the drag has resized views that
            // feed this value.
            targetHeight = computeTargetHeight(
                    allMenuContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    touchEventParams.bottomCollapsedView,
                    touchEventParams.bottomExpandedView,
                    touchEventParams.isMenuShown);

            // Has to run before finishDrag, which branches on the finishAction chosen here.
            updateFinishAction(allMenuContainer, mainViewContainer);
            // A duration of 200 gives each settling animation 100 ms, since finishDrag halves it.
            finishDrag(
                    touchEventParams.motionEvent,
                    allMenuContainer,
                    topViewContainer,
                    mainViewContainer,
                    crewTypesViewContainer,
                    bottomViewContainer,
                    callback, 200);
            // Runs after finishDrag because isDraggedUp and isDraggedDown inside it still read
            // touchStartY.
            resetDragState();
        }
    }

    /**
     * Makes room for the buttons: the main container shrinks by exactly the height that the bottom
     * container grows from 0, while the buttons and the optional view fade in, all over 100 ms.
     * The parameter alphaView hides the field of the same name.
     */
    public void animateViewsAppearance(@Nullable ExpandableButtonsView expandableButtonsView, @Nullable View alphaView, @Nullable PropertyAnimation.AnimationEndListener l) {
        if (mainViewContainer == null || bottomViewContainer == null || expandableButtonsView == null) return;
        // A batch is already running, so this request is dropped, not queued.
        if (!runningAnimators.isEmpty()) return;

        isEndHandled = false;

        // getViewHeight falls back to the child's tag when the container has not been measured
        // yet.
        int viewsHeight = getViewHeight(mainViewContainer, mainViewContainer.getChildAt(0));
        int buttonsHeight = expandableButtonsView.getWithoutButtonsViewHeight();

        // Example: viewsHeight 600 and buttonsHeight 150 move the main container from 600 to 450
        // while the bottom container goes from 0 to 150, so their sum stays 600.
        PropertyAnimation animationHeightAll = new PropertyAnimation(mainViewContainer, AnimationTypes.AnimatedProperty.HEIGHT, viewsHeight, viewsHeight - buttonsHeight, 100);
        animationHeightAll.setOnEndListener(() -> onAdditionalHeightEnd(animationHeightAll, l));

        PropertyAnimation animationAlpha = null;
        if (alphaView != null) {
            final PropertyAnimation showAlpha = new PropertyAnimation(alphaView, AnimationTypes.AnimatedProperty.ALPHA, 0, 1, 100);
            showAlpha.setOnEndListener(() -> onAdditionalAlphaEnd(showAlpha, l));
            animationAlpha = showAlpha;
        }

        PropertyAnimation animationMarginBottom = new PropertyAnimation(bottomViewContainer, AnimationTypes.AnimatedProperty.HEIGHT, 0, buttonsHeight, 100);
        animationMarginBottom.setOnEndListener(() -> onBottomMarginEnd(animationMarginBottom, l));

        PropertyAnimation animationButtonsAlpha = new PropertyAnimation(expandableButtonsView, AnimationTypes.AnimatedProperty.ALPHA, 0, 1, 100);
        animationButtonsAlpha.setOnEndListener(() -> onViewAlphaEnd(animationButtonsAlpha, l));

        // Each animation is registered just before it starts, so its end handler can remove it and
        // the last one to finish sees an empty list and calls l.
        runningAnimators.add(animationHeightAll);
        animationHeightAll.start();
        runningAnimators.add(animationMarginBottom);
        animationMarginBottom.start();
        runningAnimators.add(animationButtonsAlpha);
        animationButtonsAlpha.start();
        if (animationAlpha != null) {
            runningAnimators.add(animationAlpha);
            animationAlpha.start();
        }
    }

    public void setExpandedHeight(int expandedHeight) {
        this.expandedHeight = expandedHeight;
    }

    public void setMainScreenHeight(int mainScreenHeight) {
        this.mainScreenHeight = mainScreenHeight;
    }

    public Position getPositionState() {
        return positionState;
    }

    /**
     * Only records the position; unlike moveToPosition it runs no animation and leaves the states
     * unchanged.
     */
    public void setPositionState(Position positionState) {
        this.positionState = positionState;
    }

    public Position getPosition() {
        return positionState;
    }

    /**
     * Runs the animation of the state that belongs to position (PRE_POSITION has none), then
     * records the position; the animations read the old one when they start.
     */
    public void moveToPosition(Position position) {
        // PRE_POSITION maps to PRE_SCREEN, for which startAnimation has no case, but the state
        // shift still happens; a later EXPANDED animation then sees currentState PRE_SCREEN and
        // runs for 300 ms. Passing null means no end notification, and the position is recorded
        // even when canAnimate refuses.
        setNextState(position == Position.TOP_POSITION ? State.EXPANDED
                : position == Position.MAIN_POSITION ? State.MAIN_SCREEN
                : position == Position.BOTTOM_POSITION ? State.COLLAPSE
                : position == Position.PRE_POSITION ? State.PRE_SCREEN : State.NONE).startAnimation(null);
        positionState = position;
    }

    /** The content shown in the main view container, which a drag resizes. */
    @Nullable
    public View getCurrentView() {
        return mainViewContainer != null ? mainViewContainer.getChildAt(0) : null;
    }

    /** Gives the touches of the dragged view back to its parents once the finger is lifted. */
    public void releaseDrag(@Nullable View view) {
        if (view != null && view.getParent() != null) {
            view.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * The previous target becomes currentState even if its animation never ran. Calling
     * setNextState(EXPANDED) twice leaves both fields EXPANDED, so canAnimate then refuses; null
     * is stored as NONE. The method returns this so that startAnimation can be chained.
     */
    public MainMenuDragAnimator setNextState(State state) {
        currentState = nextState;
        nextState = state != null ? state : State.NONE;
        return this;
    }

    /**
     * NONE and PRE_SCREEN start nothing, and in that case l is never called.
     */
    public void startAnimation(@Nullable PropertyAnimation.AnimationEndListener l) {
        if (!canAnimate()) return;

        switch (nextState) {
            case COLLAPSE:
                animateCollapse(l);
                break;
            case MAIN_SCREEN:
                animateMainScreen(l);
                break;
            case EXPANDED:
                animateExpand(l);
                break;
            default:
                break;
        }
    }

    /**
     * Stops every registered animation and empties the list; whether a cancelled animation runs
     * its end listener depends on PropertyAnimation.
     */
    public void cancelAnimations() {
        if (!runningAnimators.isEmpty()) {
            for (PropertyAnimation propertyAnimation : runningAnimators) {
                if (propertyAnimation != null) {
                    propertyAnimation.cancel();
                }
            }
            // Clearing the list lets canAnimate and animateViewsAppearance start a new batch.
            runningAnimators.clear();
        }
    }

    /**
     * A request made while a batch runs, or one that repeats the current state, is dropped; the
     * state shift done by setNextState is kept anyway.
     */
    private boolean canAnimate() {
        return allMenuContainer != null
                && topViewContainer != null
                && mainViewContainer != null
                && crewTypesViewContainer != null
                && bottomViewContainer != null
                && currentState != null
                && nextState != null
                && currentState != nextState
                && runningAnimators.isEmpty();
    }

    /**
     * Coming back from COLLAPSE slides the whole menu up from the offscreen margin to 0 in 250 ms.
     * From any other state it fades the header out and resizes the main container from its
     * measured height to mainScreenHeight in 200 ms.
     */
    private void animateMainScreen(@Nullable PropertyAnimation.AnimationEndListener l) {
        isEndHandled = false;
        if (currentState == State.COLLAPSE) {
            PropertyAnimation animationMargin = new PropertyAnimation(allMenuContainer, AnimationTypes.AnimatedProperty.MARGIN_BOTTOM, offscreenMarginBottom, 0, 250);
            animationMargin.setInterpolator(accelerateInterpolator);
            animationMargin.setOnEndListener(() -> onCollapseMarginEnd(animationMargin, l));
            runningAnimators.add(animationMargin);
            animationMargin.start();
        } else {
            // animateHideAlpha registers its own animation, so this batch counts two entries while
            // both run.
            animateHideAlpha(200);
            PropertyAnimation animationHeight = new PropertyAnimation(mainViewContainer, AnimationTypes.AnimatedProperty.HEIGHT, mainViewContainer.getMeasuredHeight(), mainScreenHeight, 200);
            animationHeight.setInterpolator(accelerateInterpolator);
            animationHeight.setOnEndListener(() -> onMainHeightEnd(animationHeight, l));
            animationHeight.start();
            runningAnimators.add(animationHeight);
        }
    }

    /**
     * Branches on positionState rather than on currentState. From BOTTOM_POSITION the menu slides
     * in and the header fades in. Otherwise the main container grows to expandedHeight while the
     * header fades out.
     */
    private void animateExpand(@Nullable PropertyAnimation.AnimationEndListener l) {
        isEndHandled = false;
        if (positionState == Position.BOTTOM_POSITION) {
            PropertyAnimation animationAlpha = null;
            if (alphaView != null) {
                final PropertyAnimation showAlpha = new PropertyAnimation(alphaView, AnimationTypes.AnimatedProperty.ALPHA, 0, 1, 250);
                showAlpha.setOnEndListener(() -> onExpandAlphaEnd(showAlpha, l));
                showAlpha.setInterpolator(accelerateInterpolator);
                // Forces the starting value, so the fade begins from invisible and does not jump.
                alphaView.setAlpha(0);
                animationAlpha = showAlpha;
            }

            PropertyAnimation animationMargin = new PropertyAnimation(allMenuContainer, AnimationTypes.AnimatedProperty.MARGIN_BOTTOM, offscreenMarginBottom, 0, 250);
            animationMargin.setInterpolator(accelerateInterpolator);
            animationMargin.setOnEndListener(() -> onExpandMarginEnd(animationMargin, l));

            if (animationAlpha != null) {
                runningAnimators.add(animationAlpha);
                animationAlpha.start();
            }
            runningAnimators.add(animationMargin);
            animationMargin.start();
        } else {
            // Coming from PRE_SCREEN both the fade and the resize take 300 ms; every other state
            // uses 200 ms.
            animateHideAlpha(currentState == State.PRE_SCREEN ? 300 : 200);
            PropertyAnimation animationHeight = new PropertyAnimation(
                    mainViewContainer,
                    AnimationTypes.AnimatedProperty.HEIGHT,
                    mainViewContainer.getMeasuredHeight(),
                    expandedHeight,
                    currentState == State.PRE_SCREEN ? 300 : 200);
            animationHeight.setInterpolator(accelerateInterpolator);
            animationHeight.setOnEndListener(() -> onExpandedHeightEnd(animationHeight, l));
            animationHeight.start();
            runningAnimators.add(animationHeight);
        }
    }

    /**
     * Always the same from any state: the header fades from 1 to 0 while the whole menu slides to
     * the offscreen margin, both over 250 ms.
     */
    private void animateCollapse(@Nullable PropertyAnimation.AnimationEndListener l) {
        isEndHandled = false;
        PropertyAnimation animationAlpha = null;
        if (alphaView != null) {
            final PropertyAnimation hideAlpha = new PropertyAnimation(alphaView, AnimationTypes.AnimatedProperty.ALPHA, 1, 0, 250);
            hideAlpha.setOnEndListener(() -> onAlphaHideEnd(hideAlpha, l));
            hideAlpha.setInterpolator(accelerateInterpolator);
            // Forces full opacity first, so the fade starts from a known value.
            alphaView.setAlpha(1f);
            animationAlpha = hideAlpha;
        }

        PropertyAnimation animationMargin = new PropertyAnimation(allMenuContainer, AnimationTypes.AnimatedProperty.MARGIN_BOTTOM, 0, offscreenMarginBottom, 250);
        animationMargin.setInterpolator(accelerateInterpolator);
        animationMargin.setOnEndListener(() -> onMarginHideEnd(animationMargin, l));

        if (animationAlpha != null) {
            runningAnimators.add(animationAlpha);
            animationAlpha.start();
        }
        animationMargin.start();
        runningAnimators.add(animationMargin);
    }

    /**
     * Called during a move once the upward drag crosses its threshold; the callback takes over and
     * the drag state is reset right after.
     */
    private void notifyMoveUp(@Nullable MainMenuCallback callback) {
        if (callback != null) {
            callback.expandMenu();
        }
    }

    /**
     * Fires onMenuOpened only on the first move after isDragStarted was cleared.
     */
    private void notifyDragStarted(@Nullable MainMenuCallback callback) {
        if (!isDragStarted) {
            isDragStarted = true;
            if (callback != null) {
                callback.onMenuOpened();
            }
        }
    }

    /**
     * PRE_POSITION reports resetToMainScreen instead of collapseMenu.
     */
    private void notifyMoveDownFinished(@Nullable MainMenuCallback callback) {
        if (callback != null) {
            if (positionState == Position.PRE_POSITION) {
                callback.resetToMainScreen();
            } else {
                callback.collapseMenu();
            }
        }
    }

    /**
     * Runs when the upward settling animation of finishDrag ends.
     */
    private static void notifyMoveUpFinished(@Nullable MainMenuCallback callback) {
        if (callback != null) {
            callback.expandMenu();
        }
    }

    /**
     * Called during a move once the downward drag crosses its threshold.
     */
    private void notifyMoveDown(@Nullable MainMenuCallback callback) {
        if (callback != null) {
            callback.collapseMenu();
        }
    }

    /**
     * Pattern shared by the batch end handlers: remove the finished animation, and when the list
     * is empty call l once, with isEndHandled blocking a second call for the same batch.
     */
    private void onAlphaHideEnd(PropertyAnimation animation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(animation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onMarginHideEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onExpandAlphaEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onExpandMarginEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onExpandedHeightEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onCollapseMarginEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    /**
     * Unlike the other end handlers, this one leaves isEndHandled false after calling l.
     */
    private void onMainHeightEnd(PropertyAnimation animation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(animation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            l.onAnimationEnd();
        }
    }

    private void onAdditionalHeightEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onAdditionalAlphaEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onBottomMarginEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    private void onViewAlphaEnd(PropertyAnimation propertyAnimation, @Nullable PropertyAnimation.AnimationEndListener l) {
        runningAnimators.remove(propertyAnimation);
        if (l != null && runningAnimators.isEmpty() && !isEndHandled) {
            isEndHandled = true;
            l.onAnimationEnd();
        }
    }

    /**
     * Only unregisters the animation; it never calls a batch listener.
     */
    private void removeAnimator(PropertyAnimation animator) {
        runningAnimators.remove(animator);
    }

    /**
     * Skipped when the header is already fully transparent; otherwise the fade always starts at 1,
     * whatever the current alpha is.
     */
    private void animateHideAlpha(int duration) {
        if (alphaView != null && alphaView.getAlpha() != 0) {
            PropertyAnimation animationAlpha = new PropertyAnimation(alphaView, AnimationTypes.AnimatedProperty.ALPHA, 1, 0, duration);
            animationAlpha.start();
            runningAnimators.add(animationAlpha);
            animationAlpha.setOnEndListener(() -> removeAnimator(animationAlpha));
        }
    }

    /**
     * Settles the main container after the finger lifts. It animates only when the drag had not
     * already crossed the threshold and the height still has room to move toward its goal; when
     * the threshold was crossed it reports the result straight to the callback. These animations
     * are not registered in runningAnimators, so they never block canAnimate.
     */
    private void finishDrag(MotionEvent event,
                            View allMenuContainer,
                            View topViewContainer,
                            View mainViewContainer,
                            View crewTypesViewContainer,
                            View bottomViewContainer,
                            MainMenuCallback callback,
                            int duration) {
        PropertyAnimation animationHeight = null;
        ViewPropertyAnimator animateAlpha = null;

        // Resources come from the application instance, because no view context is passed in.
        final Context context = TaxophoneApplication.instance();

        if (finishAction == FinishAction.MOVE_UP && !isDraggedUp(event, mainViewContainer)) {
            // expand the main view up to the header

            final int headerHeight = (int) context.getResources().getDimension(R.dimen.header_view_height_small);
            final int cornerRadius = (int) context.getResources().getDimension(R.dimen.main_screen_default_corner_radius);

            final int heightAll = allMenuContainer.getMeasuredHeight();
            // Example: container 2000, header 120, corner radius 24, crew types 200 and bottom 150
            // give 1506; a CrewGroupDetailInfoPagerView child adds the radius back, giving 1530.
            final int heightMain = heightAll - headerHeight - cornerRadius
                    - crewTypesViewContainer.getMeasuredHeight() - bottomViewContainer.getMeasuredHeight()
                    + (((FrameLayout) mainViewContainer).getChildAt(0) instanceof CrewGroupDetailInfoPagerView ? cornerRadius : 0);

            final int currentHeight = mainViewContainer.getMeasuredHeight();
            // Only grows the view; a main container already at or above heightMain gets no
            // animation and no callback.
            if (currentHeight < heightMain) {
                animationHeight = new PropertyAnimation(mainViewContainer, AnimationTypes.AnimatedProperty.HEIGHT, currentHeight, heightMain, duration / 2);
                animationHeight.setOnEndListener(() -> notifyMoveUpFinished(callback));
                // The header fade-in runs next to the height animation for the same half duration.
                animateAlpha = topViewContainer.animate().alpha(1f).setDuration(duration / 2);
            }
        } else if (finishAction == FinishAction.MOVE_DOWN && !isDraggedDown(event, mainViewContainer)) {
            // shrink the main view back down

            final int marginTo;
            if (positionState != Position.PRE_POSITION) {
                // Example: container 2000, targetHeight 1470, crew types 200 and bottom 150 give
                // 180 as the collapsed height.
                marginTo = allMenuContainer.getMeasuredHeight() - targetHeight - crewTypesViewContainer.getMeasuredHeight() - bottomViewContainer.getMeasuredHeight();
            } else {
                // PRE_POSITION settles to the height stored in the main container's tag.
                marginTo = parseTagHeight(mainViewContainer);
            }

            final int currentHeight = mainViewContainer.getMeasuredHeight();
            // Only shrinks the view; a container already at or below marginTo gets no animation
            // and no callback.
            if (currentHeight > marginTo) {
                animationHeight = new PropertyAnimation(mainViewContainer, AnimationTypes.AnimatedProperty.HEIGHT, currentHeight, marginTo, duration / 2);
                animationHeight.setOnEndListener(() -> notifyMoveDownFinished(callback));
                animateAlpha = topViewContainer.animate().alpha(0f).setDuration(duration / 2);
            }
        } else {
            // With UNKNOWN neither callback runs, so a tap without a drag changes nothing.
            if (finishAction == FinishAction.MOVE_UP && callback != null) {
                callback.expandMenu();
            } else if (finishAction == FinishAction.MOVE_DOWN && callback != null) {
                callback.collapseMenu();
            }
        }

        if (animationHeight != null) {
            animationHeight.start();
        }

        if (animateAlpha != null) {
            animateAlpha.start();
        }
    }

    /**
     * touchStartY of -1 is the sentinel that makes onTouchMove ignore further moves until the next
     * down sets it again.
     */
    private void resetDragState() {
        touchStartY = -1;
        isDragStarted = false;
        moveDirection = MoveDirection.NONE;
        velocityY = 0;
    }

    private void moveViews(MotionEvent event,
                           View mainViewContainer,
                           View topViewContainer,
                           View bottomExpandedView,
                           View bottomCollapsedView,
                           TouchEventParams touchEventParams) {
        adjustHeight(event, mainViewContainer);
        updateViewsAlpha(topViewContainer, mainViewContainer, bottomExpandedView, bottomCollapsedView, touchEventParams);
        // Advances the baseline, so the next move applies only its own travel.
        touchStartY = (int) event.getRawY();
    }

    private void adjustHeight(MotionEvent event, View mainViewContainer) {
        // Moving the finger up makes rawY smaller and the view taller. Example: height 800,
        // baseline 1200 and rawY 1150 give 850; the result never goes below 0.
        int newHeight = mainViewContainer.getMeasuredHeight() + touchStartY - (int) event.getRawY();
        if (newHeight < 0) {
            newHeight = 0;
        }

        ViewGroup.LayoutParams mParams = mainViewContainer.getLayoutParams();
        mParams.height = newHeight;
        mainViewContainer.setLayoutParams(mParams);

        mainViewContainer.requestLayout();
    }

    private void onTouchMove(MotionEvent event,
                             View mainViewContainer,
                             View topViewContainer,
                             View bottomExpandedView,
                             View bottomCollapsedView,
                             TouchEventParams touchEventParams,
                             MainMenuCallback callback) {
        // A gesture that was handed off, or one without a down, is ignored here.
        if (touchStartY == -1) return;

        if (isDraggedUp(event, mainViewContainer)) {
            // отследить движение бара - наверх
            notifyMoveUp(callback);
        } else if (isDraggedDown(event, mainViewContainer)) {
            // отследить движение бара - вниз
            notifyMoveDown(callback);
        } else {
            // Within both thresholds the finger drives the size and the alphas directly.
            moveViews(event,
                    mainViewContainer,
                    topViewContainer,
                    bottomExpandedView,
                    bottomCollapsedView,
                    touchEventParams);
            return;
        }

        // After a handoff the tracker is dropped and touchStartY becomes -1, so the rest of the
        // gesture does not resize anything and the fling check sees velocity 0.
        releaseVelocityTracker();
        resetDragState();
    }

    private void updateViewsAlpha(View topViewContainer,
                                  View mainViewContainer,
                                  View bottomExpandedView,
                                  View bottomCollapsedView,
                                  TouchEventParams touchEventParams) {
        // Ratio of currentOffset to the main container's top. Example: offset 300 and top 600 give
        // 0.5, so the header gets 0.5 and reversedAlpha is 0.5.
        final float currentAlpha = (float) currentOffset / mainViewContainer.getTop();
        final float clampedAlpha = Math.min(Math.max(currentAlpha, 0), 1);
        final float reversedAlpha = 1 - clampedAlpha;

        // With a known direction the bottom views fade opposite to the header; with none they get
        // the unclamped ratio before interpolate.
        float bottomAlpha = moveDirection == MoveDirection.MOVE_UP ||
                moveDirection == MoveDirection.MOVE_DOWN ? reversedAlpha : currentAlpha;

        bottomAlpha = interpolate(bottomAlpha);

        // верхняя группа
        topViewContainer.setAlpha(clampedAlpha);
        if (topViewContainer.getVisibility() != View.VISIBLE) {
            topViewContainer.setVisibility(View.VISIBLE);
        }

        // нижняя группа
        if (bottomExpandedView.getVisibility() != View.VISIBLE) {
            bottomExpandedView.setVisibility(View.VISIBLE);
        }
        bottomExpandedView.setAlpha(bottomAlpha);

        final ViewGroup mainView = (ViewGroup) mainViewContainer;
        final View contentView = mainView.getChildAt(0);

        // Either the collapsed view fades with the bottom group or, for an ExpandableButtonsView
        // without a pager child, only its additional group does.
        if (touchEventParams.showCollapsedView) {
            if (bottomCollapsedView.getVisibility() != View.VISIBLE) {
                bottomCollapsedView.setVisibility(View.VISIBLE);
            }
            bottomCollapsedView.setAlpha(bottomAlpha);
        } else if (bottomCollapsedView instanceof ExpandableButtonsView && touchEventParams.showAdditionalGroup && !(contentView instanceof CrewGroupDetailInfoPagerView)) {
            final ExpandableButtonsView buttonsView = (ExpandableButtonsView) bottomCollapsedView;
            final View additionalGroup = buttonsView.getAdditionalGroup();
            if (additionalGroup.getVisibility() != View.VISIBLE) {
                additionalGroup.setVisibility(View.VISIBLE);
            }
            additionalGroup.setAlpha(bottomAlpha);
        }

        if (contentView != null) {
            final float contentAlpha;
            // Moving up, the content dims to at most 0.45: a clamped value of 0.2 gives 0.8 * 0.45
            // = 0.36.
            if (moveDirection == MoveDirection.MOVE_UP) {
                contentAlpha = Math.max(reversedAlpha * 0.45f, 0);
            } else if (moveDirection == MoveDirection.MOVE_DOWN) {
                // Moving down, the content brightens faster: a clamped value of 0.5 gives about
                // 0.59, and from 0.85 on it is capped at 1 by the min below.
                contentAlpha = Math.max(clampedAlpha / 0.85f, 0);
            } else {
                // Without a direction the content keeps the alpha it already has.
                return;
            }

            contentView.setAlpha(Math.min(contentAlpha, 1));
        }
    }

    /**
     * True on an upward move once the top, shifted by this move's travel, reaches currentOffset,
     * or once the finger is above it. Example: top 500, baseline 700 and rawY 650 give 450, so a
     * currentOffset of 460 counts as crossed.
     */
    private boolean isDraggedUp(MotionEvent event, View mainViewContainer) {
        final int dragDelta = touchStartY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_UP &&
                (currentOffset >= mainViewContainer.getTop() - dragDelta ||
                        currentOffset >= (int) event.getRawY());
    }

    /**
     * Never true in PRE_POSITION, so there a downward drag always resizes. Otherwise it is true
     * once the top, moved down by the finger's travel, or the finger itself reaches targetHeight.
     */
    private boolean isDraggedDown(MotionEvent event, View mainViewContainer) {
        final int dragDelta = touchStartY - (int) event.getRawY();
        return moveDirection == MoveDirection.MOVE_DOWN &&
                positionState != Position.PRE_POSITION &&
                (targetHeight <= mainViewContainer.getTop() + dragDelta ||
                        targetHeight <= (int) event.getRawY());
    }

    /**
     * Chooses how finishDrag settles: no drag gives UNKNOWN, then a fling of at least 4000 px/s in
     * the drag direction decides, then the position of the main container's top.
     */
    protected void updateFinishAction(@NonNull View allMenuContainer, @NonNull View mainViewContainer) {
        if (!isDragStarted) {
            finishAction = FinishAction.UNKNOWN;
            return;
        }

        // a fast fling decides the result regardless of position
        if (moveDirection == MoveDirection.MOVE_DOWN && velocityY >= 4000) {
            finishAction = FinishAction.MOVE_DOWN;
            return;
        } else if (moveDirection == MoveDirection.MOVE_UP && velocityY <= -4000) {
            finishAction = FinishAction.MOVE_UP;
            return;
        }

        if (positionState != Position.PRE_POSITION) {
            final int top = mainViewContainer.getTop();
            final int bound = (targetHeight - currentOffset);
            if (moveDirection == MoveDirection.MOVE_DOWN) {
                // Example: targetHeight 1400 and currentOffset 200 give bound 1200. Moving down, a
                // top above 420 snaps back up; moving up, a top below 1020 keeps going up.
                finishAction = top < bound * 0.35 ? FinishAction.MOVE_UP : FinishAction.MOVE_DOWN;
            } else if (moveDirection == MoveDirection.MOVE_UP) {
                finishAction = top > bound * 0.85 ? FinishAction.MOVE_DOWN : FinishAction.MOVE_UP;
            } else {
                finishAction = FinishAction.UNKNOWN;
            }
            return;
        }

        // In PRE_POSITION the space under the top is compared with the tag height: container 1800,
        // top 1250 and tag 500 differ by 50, which is within 200, so the result is MOVE_DOWN.
        final int maxHeight = allMenuContainer.getHeight() - mainViewContainer.getTop();
        if (Math.abs(parseTagHeight(mainViewContainer) - maxHeight) <= 200) {
            finishAction = FinishAction.MOVE_DOWN;
        } else {
            finishAction = FinishAction.MOVE_UP;
        }
    }

    /**
     * Limit of the main container's top used by the down threshold and by the collapse target.
     * Example: container 2000, peek 180 px, crew types 200 and bottom 150 give 1470, or 1620 when
     * the menu is shown, because then the bottom container is not subtracted.
     */
    private int computeTargetHeight(View allMenuContainer,
                                    View mainViewContainer,
                                    View crewTypesViewContainer,
                                    View bottomViewContainer,
                                    View bottomCollapsedView,
                                    View bottomExpandedView,
                                    boolean isMenuShown) {
        if (isMenuShown) {
            return allMenuContainer.getMeasuredHeight()
                    - getPeekHeight()
                    - getViewHeight(crewTypesViewContainer, bottomExpandedView);
        } else {
            if (positionState != Position.PRE_POSITION) {
                return allMenuContainer.getMeasuredHeight()
                        - getPeekHeight()
                        - getViewHeight(crewTypesViewContainer, bottomExpandedView)
                        - getViewHeight(bottomViewContainer, bottomCollapsedView);
            } else {
                // PRE_POSITION uses the height stored in the main container's tag instead.
                return parseTagHeight(mainViewContainer);
            }
        }
    }

    /**
     * Reads the view's tag as a decimal integer; a missing tag gives 0, and an unparsable one is
     * logged and also gives 0.
     */
    public int parseTagHeight(View view) {
        Object tag = view.getTag();

        int height = 0;
        if (tag != null) {
            try {
                height = Integer.parseInt(tag.toString());
            } catch (NumberFormatException ex) {
                AppLogger.getInstance().logException(ex);
            }
        }

        return height;
    }

    /**
     * Returns the measured height, or, while that is still 0 before layout, the integer tag of the
     * other view; a missing or unparsable tag keeps 0.
     */
    public int getViewHeight(View view, View nextView) {
        int height = view.getMeasuredHeight();
        if (height == 0 && nextView != null) {
            Object nextViewTag = nextView.getTag();
            if (nextViewTag != null) {
                try {
                    height = Integer.parseInt(nextViewTag.toString());
                } catch (NumberFormatException ex) {
                    AppLogger.getInstance().logException(ex);
                }
            }
        }
        return height;
    }

    public int getPeekHeight() {
        // 120 dp when OrderManager asks for the large peek, 60 dp otherwise, converted to pixels.
        return ScreenUtils.dpToPx(OrderManager.getInstance().useLargePeekHeight() ? 120 : 60);
    }

    /**
     * Reuses a tracker left over from an earlier gesture and clears its old samples, so the
     * velocity reflects only this gesture.
     */
    private void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            // Returns the tracker to the system pool; the null makes the move branch skip velocity
            // updates until the next down.
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
