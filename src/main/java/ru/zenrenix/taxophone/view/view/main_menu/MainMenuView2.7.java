package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.Queue;

import analytics.AddressSource;

import app.animation.AnimationQueueRunner;
import app.animation.AnimationStep;

import menu.MenuDisplayingType;

import ordering.OrderManager;

import remote.RemoteSettings;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DragStateLayout;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import session.UserSession;

import settings.Settings2;

import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import jaldato.JaldaToPanel;
import app.jaldato.view.JaldaToView;

import transition.MenuTransitionQueues;

/**
 * Every child panel of the menu reports back here, since this view implements all of their
 * listener interfaces.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener,
        ExpandableButtonsView.ExpandableButtonsListener, CrewTypeSelectView.CrewTypeSelectListener,
        MenuOptionsView.MenuOptionsListener, MainMenuView.MainMenuListener,
        JaldaToView.JaldaToViewListener, JaldaToMenuView.JaldaToListener,
        RatingView.RatingListener, SwipeDetector.InterceptListener, OrderPagerView.OrderPagerListener,
        MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        PreOrderView.PreOrderViewListener, SelectRequirementsView.SelectRequirementsListener,
        MenuCommentView.MenuCommentListener, MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneToDialListener, FavoriteAddressesView.FavoriteAddressesListener,
        CrewGroupTypeView.CrewGroupTypeListener, ModeSelectView.ModeSelectListener,
        MenuFooterView.MenuFooterListener, MenuControlsView.MenuControlsListener, MenuBonusView.BonusListener,
        CodeInputView.CodeInputListener, MainMenuCallback, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener, OfferView.OfferListener, InvoiceView.InvoiceListener,
        EditView.EditListener {
    private JaldaToPanel jaldaToPanel;
    private boolean isDraggingEnabled;
    private MenuFooterView menuFooterView;
    private boolean isKeyboardShown;
    private boolean isPaused;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
    private SelectRequirementsView bannerView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private OfferView addressesView;
    private InvoiceView invoiceView;
    private MainMenuDragAnimator dragAnimator;
    private MenuTransitionQueues actionQueue;
    private AnimationQueueRunner animationPlayer;
    private PanelAnimations animationFactory;
    private PagerAnimations bottomAnimationFactory;
    /**
     * The screen being moved to. Transitions branch on previousDisplayingType2, the screen being
     * left, to choose their queues.
     */
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType2;
    private ViewGroup bottomViewContainer;
    private InterceptableFrameLayout mainContainer;
    private boolean addingFromTrack;
    private ViewGroup topContainer;
    private DragStateLayout.Listener dragStateListener;
    private AddressSelectionView mainView;
    private ExpandableButtonsView bottomView;
    private MenuControlsView bonusPanel;
    private CrewTypeSelectView crewTypesView;
    private boolean isDetached;
    private CrewGroupTypeView crewGroupTypeView;
    private boolean isDragging;
    private float lastTouchY;
    private float lastTouchX;
    private boolean isScrolling;
    private boolean isCollapsing;
    private boolean isRestoring;
    private final io.reactivex.subjects.BehaviorSubject<Integer> displayingTypeSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * Starts at -1, outside the range of any page index.
     */
    private int selectedPageIndex = -1;
    private boolean backgroundChanged = true;
    private boolean bottomEnabled = true;
    private boolean additionalGroupForced = false;
    private boolean bottomSeparatorForced = false;
    private boolean autoExpandEnabled = true;

    /**
     * Switches the menu containers between its screens, with or without animation.
     */
    private class ScreenTransitionActions {

        /**
         * Does nothing while the panel sits at BOTTOM_POSITION. showMainView is handed to the
         * collapse animation as its callback, and only when the combo addresses view is not
         * already in the main container.
         */
        private void showCollapsedMainScreen() {
            if (dragAnimator.getPositionState() != BaseDragAnimator.PositionState.BOTTOM_POSITION) {
                setWhiteBackground();
                showMainContainer();
                resetScreenState(MainMenuView2.this);
                if (!isViewAttached(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.setNextState(BaseDragAnimator.State.COLLAPSE).startAnimation(this::showMainView);
                }
            }
        }

        // Payment options, requirements or pre-order time are being selected in the panel menu
        private boolean isSelectingOptionsState() {
            return OrderManager.getInstance().usesPanelMenu() && OrderManager.getInstance().isOptionsPanelOpen()
                    && (previousDisplayingType2 == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_REQUIREMENTS
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
        }

        /**
         * Sets the position state before the attachment check, so MAIN_POSITION is recorded even
         * when the combo view is already shown.
         */
        private void showMainPosition() {
            setWhiteBackground();
            showMainContainer();
            dragAnimator.setPositionState(BaseDragAnimator.PositionState.MAIN_POSITION);
            if (!isViewAttached(R.id.main_view_container, comboAddressesView)) {
                if (isAnimationEnabled()) {
                    Queue<AnimationStep> transitionQueue = actionQueue.createTransitionQueue(
                            MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED,
                            this::prepareArrivalSelection, this::showArrivalSelection);
                    Queue<AnimationStep> firstItemQueue;
                    // Leaving the main screen (NOTHING_SELECTED) needs the main-screen queue to
                    // run first and the overlay reset. From any other screen, an empty queue lets
                    // the arrival transition start directly.
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        firstItemQueue = actionQueue.createMainScreenQueue(true, null);
                    } else {
                        firstItemQueue = actionQueue.createEmptyQueue();
                    }
                    animationPlayer.start(transitionQueue, firstItemQueue, animationFactory.arrivalAnimation());
                } else {
                    showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        /**
         * Shows the track list for editing every address. The animated and the immediate paths
         * both end with trackListView and bottomView attached.
         */
        private void showAllAddressEditing() {
            setWhiteBackground();
            showMainContainer();
            resetScreenState(MainMenuView2.this);
            if (!isViewAttached(R.id.main_view_container, trackListView)) {
                if (isAnimationEnabled()) {
                    // Cancels any animation still running on the top container before the editing
                    // transition queues its own steps.
                    AnimationTypes.clearAnimation(topContainer);
                    Queue<AnimationStep> transitionQueue = actionQueue.createTransitionQueue(
                            MenuDisplayingType.EDITING_ALL_ADDRESS,
                            this::beginAddressEditing, this::showStatusContainer, this::attachBottomView);
                    Queue<AnimationStep> firstItemQueue;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        firstItemQueue = actionQueue.createMainScreenQueue(true, null);
                    } else {
                        firstItemQueue = actionQueue.createEmptyQueue();
                    }
                    animationPlayer.start(transitionQueue, firstItemQueue, animationFactory.addressEditingAnimation());
                } else {
                    // Immediate path: the current main child and the bottom view are made fully
                    // transparent, then faded in together. onBusesFadeEnd attaches the track list
                    // once the fade is done.
                    if (topContainer.getVisibility() != View.VISIBLE) {
                        topContainer.setVisibility(View.VISIBLE);
                    }
                    // May be null when the main container is empty. It is passed to
                    // animateViewsAppearance as is.
                    View childAt = mainContainer.getChildAt(0);
                    if (childAt != null) {
                        childAt.setAlpha(0f);
                    }
                    bottomView.setAlpha(0f);
                    dragAnimator.animateViewsAppearance(bottomView, childAt, this::onBusesFadeEnd);
                    AddressSource.getInstance().onAllAddressesEditingShown();
                }
            }
        }

        /**
         * Hides the main container before showing crew group details. The view is built by
         * getCrewGroupDetailView on each check.
         */
        private void showCrewGroupDetail() {
            hideMainContainer();
            OrderManager orderManager = OrderManager.getInstance();
            UserSession userSession = UserSession.getInstance();
            if (!isViewAttached(R.id.main_view_container, getCrewGroupDetailView())) {
                if (isAnimationEnabled()) {
                    resetOverlayAlpha();
                    Queue<AnimationStep> transitionQueue = actionQueue.createTransitionQueue(
                            MenuDisplayingType.SELECTING_CREW_TYPE,
                            this::hideTopContainer, this::refreshCrewsAndDivider);
                    Queue<AnimationStep> firstItemQueue = actionQueue.createMainScreenQueue(true, this::hidePreOrderPanel);
                    animationPlayer.start(transitionQueue, firstItemQueue, animationFactory.crewTypeAnimation());
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    // The pager menu keeps the pager hidden for users who are not authorized.
                    // Every other case shows it.
                    if (orderManager.usesPagerMenu() && !userSession.isAuthorized())
                        setPagerVisibility(View.GONE);
                    else
                        setPagerVisibility(View.VISIBLE);
                }
            } else {
                // Already attached: only authorized users get the pager shown again and dragging
                // turned off. Unauthorized users keep the current state.
                if (userSession.isAuthorized()) {
                    setPagerVisibility(View.VISIBLE);
                    setDraggingState(false, false);
                }
            }
        }

        /**
         * In the panel menu the additional group is reset before the top panel is refreshed for
         * editing.
         */
        private void beginAddressEditing() {
            if (OrderManager.getInstance().usesPanelMenu()) {
                bottomView.resetAdditionalGroup();
            }
            updateTopPanel();
        }

        /**
         * Returns to the main screen (NOTHING_SELECTED). It has three animated variants:
         * simplified menu, pager menu, and panel menu. Separator and additional-group visibility
         * are settled again at the end whatever path ran.
         */
        private void updateBottomLayout() {
            setWhiteBackground();
            resetScreenState(MainMenuView2.this);
            setMainContainerDraggingState(true);
            crewTypesView.setNeedToFilterBuses(false);
            bottomView.refreshButtons();
            if (!isViewAttached(R.id.main_view_container, mainView)) {
                if (isAnimationEnabled()) {
                    Queue<AnimationStep> transitionQueue;
                    Queue<AnimationStep> firstItemQueue;
                    // The simplified menu is checked first, so it wins even when the panel or
                    // pager menu is also in use.
                    if (Settings2.getInstance().isSimplifiedMenu()) {
                        crewTypesView.resetScroll();
                        crewTypesView.setVisibility(View.GONE);
                        // Crew types are attached while GONE. Whether they appear is left to the
                        // queued steps.
                        if (actionQueue.isCrewTypesShown())
                            showInContainer(R.id.crew_types_view_container, crewTypesView);
                        transitionQueue = actionQueue.createTransitionQueue(MenuDisplayingType.NOTHING_SELECTED,
                                this::prepareCompactMainScreen, this::showCompactMainScreen);
                        firstItemQueue = actionQueue.createMainScreenQueue(false, this::onCompactMainScreenShown);
                        animationPlayer.start(transitionQueue, firstItemQueue, animationFactory.mainScreenAnimation());
                    } else if (!OrderManager.getInstance().usesPanelMenu()) {
                        if (OrderManager.getInstance().usesPagerMenu()) {
                            // From these screens the bottom view is not in its container. It is
                            // attached while GONE so the transition controls when it becomes
                            // visible.
                            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                                    previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                                    previousDisplayingType2 == MenuDisplayingType.FRAME_PARTNER ||
                                    previousDisplayingType2 == MenuDisplayingType.BECOME_DRIVER ||
                                    previousDisplayingType2 == MenuDisplayingType.OFFER ||
                                    (previousDisplayingType2 == MenuDisplayingType.PARTNER &&
                                            !actionQueue.isPartnerShown())) {
                                bottomView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, bottomView);
                            }
                            // Fades the separator in only when it is not already visible, so a
                            // visible separator is never faded again.
                            if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                AnimationTypes.fadeIn(bottomView.getBottomSeparator());
                                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                            }
                            firstItemQueue = actionQueue.createMainScreenQueue(false, this::onPagerMainScreenShown);
                            transitionQueue = actionQueue.createTransitionQueue(MenuDisplayingType.NOTHING_SELECTED,
                                    this::preparePagerMainScreen, this::showPagerMainScreen,
                                    this::finishPagerMainScreen);
                            animationPlayer.start(transitionQueue, firstItemQueue,
                                    bottomAnimationFactory.mainScreenAnimation());
                        }
                    } else {
                        // Cancels a running bottom view animation before its corners and
                        // visibility are changed below.
                        AnimationTypes.clearAnimation(bottomView);
                        // With an additional group under the bottom view, its lower corners stay
                        // square. Returning from ADDING_ENTRANCE is left as it is.
                        if (previousDisplayingType2 != MenuDisplayingType.ADDING_ENTRANCE
                                && actionQueue.hasAdditionalGroup()) {
                            bottomView.setBottomCornersRounded(false);
                        }
                        // From suggested-address, become-driver and offer screens the bottom view
                        // must be reattached, hidden. Leaving crew type selection only hides the
                        // additional group.
                        if (previousDisplayingType2 != MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && previousDisplayingType2 != MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                && previousDisplayingType2 != MenuDisplayingType.BECOME_DRIVER
                                && previousDisplayingType2 != MenuDisplayingType.OFFER) {
                            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                                bottomView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            bottomView.setVisibility(View.GONE);
                            showInContainer(R.id.bottom_view_container, bottomView);
                        }
                        // After BUS_SELECTED the crew types keep their scroll position and
                        // visibility. Every other screen resets them.
                        if (previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED) {
                            crewTypesView.resetScroll();
                            crewTypesView.setVisibility(View.GONE);
                            if (actionQueue.isCrewTypesShown()) {
                                if (!isViewAttached(R.id.crew_types_view_container, crewTypesView)) {
                                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                                }
                            }
                        }
                        // Records the editing screen as the current type, so the transition queue
                        // is built starting from EDITING_ALL_ADDRESS.
                        if (previousDisplayingType2 == MenuDisplayingType.EDITING_ALL_ADDRESS) {
                            actionQueue.setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
                        }
                        transitionQueue = actionQueue.createTransitionQueue(MenuDisplayingType.NOTHING_SELECTED,
                                this::preparePanelMainScreen, this::showPanelMainScreen);
                        firstItemQueue = actionQueue.createMainScreenQueue(false, this::onPanelMainScreenShown);
                        animationPlayer.start(transitionQueue, firstItemQueue, animationFactory.mainScreenAnimation());
                    }
                } else {
                    // Immediate path: everything is attached and made visible at once. With no
                    // transition queue running, the view tags and the displaying type are set
                    // here.
                    bottomView.setVisibility(View.VISIBLE);
                    if (OrderManager.getInstance().usesPagerMenu()) {
                        bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                        bottomView.getBottomSeparator().setAlpha(1f);
                    }
                    crewTypesView.resetScroll();
                    showInContainer(R.id.main_view_container, mainView);
                    showInContainer(R.id.bottom_view_container, bottomView);
                    if (OrderManager.getInstance().usesPanelMenu() && actionQueue.hasAdditionalGroup()) {
                        bottomView.setBottomCornersRounded(false);
                    }
                    setViewTag(AnimationTypes.getViewTag(bottomView), bottomView);
                    setViewTag(AnimationTypes.getViewTag(crewTypesView), crewTypesView);
                    actionQueue.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                }
                // Runs after either path whenever the main view had to be attached.
                comboAddressesView.setReturnToTrack(false);
            } else {
                // The main view is already shown. Only the bottom view's separator, additional
                // group and corners are brought back in line.
                bottomView.setVisibility(View.VISIBLE);
                if (Settings2.getInstance().isSimplifiedMenu()) {
                    bottomView.getBottomSeparator().setAlpha(1f);
                    bottomView.getAdditionalGroup().setVisibility(View.GONE);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
                    // The dimension is truncated to whole pixels by the int cast.
                    int cornerRadius = (int) getContext().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    AnimationTypes.setTopCornerRadius(bottomView.getBottomSeparator(), cornerRadius);
                    bottomView.updateLayout();
                } else if (OrderManager.getInstance().usesPanelMenu() && actionQueue.hasAdditionalGroup()
                        && bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    bottomView.getBottomSeparator().setVisibility(View.GONE);
                    bottomView.updateLayout();
                }
            }
            // The simplified menu has no additional group. The bottom view is rounded when the
            // separator is hidden, the separator is made fully opaque, and both forced flags are
            // cleared.
            if (Settings2.getInstance().isSimplifiedMenu()) {
                if (bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomView.setBottomCornersRounded(true);
                }
                if (bottomView.getBottomSeparator().getAlpha() != 1f) {
                    bottomView.getBottomSeparator().setAlpha(1f);
                }
                additionalGroupForced = false;
                bottomSeparatorForced = false;
            } else if (actionQueue.hasAdditionalGroup() && OrderManager.getInstance().usesPanelMenu() &&
                    bottomView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomView.getBottomSeparator().setVisibility(View.GONE);
            }
            // The pager menu always ends with the separator visible, whatever the branches above
            // did.
            if (OrderManager.getInstance().usesPagerMenu()
                    && bottomView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                bottomView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        /**
         * The additional group is hidden, so the bottom view gets rounded corners of its own. The
         * crew types and the main view are removed from their containers.
         */
        private void showStatusContainer() {
            bottomView.setVisibility(View.VISIBLE);
            bottomView.setBottomCornersRounded(true);
            bottomView.getAdditionalGroup().setVisibility(View.GONE);
            removeFromContainer(R.id.crew_types_view_container);
            removeFromContainer(R.id.main_view_container);
        }

        /**
         * Coming from crew type selection, the main container is left as it is. Every other screen
         * shows it first.
         */
        private void selectPage(MenuDisplayingType displayingType, int pageNumber) {
            setWhiteBackground();
            if (previousDisplayingType2 != MenuDisplayingType.SELECTING_CREW_TYPE)
                showMainContainer();
            if (!isViewAttached(R.id.main_view_container, pagerView)) {
                if (isAnimationEnabled()) {
                    Queue<AnimationStep> firstItemQueue;
                    Queue<AnimationStep> transitionQueue;
                    // From the main screen the main-screen queue runs first. The displaying type
                    // is reset to NOTHING_SELECTED before the page transition is built from it.
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        firstItemQueue = actionQueue.createMainScreenQueue(true, null);
                        actionQueue.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                    } else {
                        firstItemQueue = actionQueue.createEmptyQueue();
                    }
                    // Only the panel and pager menus get an animated page transition. Other menu
                    // types start none.
                    if (OrderManager.getInstance().usesPanelMenu()) {
                        transitionQueue = actionQueue.createTransitionQueue(displayingType,
                                this::hidePanelForPager, this::showPagerInPanel);
                        animationPlayer.start(transitionQueue, firstItemQueue,
                                animationFactory.pageAnimation(displayingType, pageNumber));
                    } else if (OrderManager.getInstance().usesPagerMenu()) {
                        transitionQueue = actionQueue.createTransitionQueue(displayingType,
                                this::hideMainForPager, this::showPagerInMain);
                        animationPlayer.start(transitionQueue, firstItemQueue,
                                bottomAnimationFactory.pageAnimation(displayingType, pageNumber));
                    }
                } else {
                    showInContainer(R.id.main_view_container, pagerView);
                }
                // The remote setting is applied only when the pager is first attached, not on
                // later page switches.
                if (!RemoteSettings.getInstance().isMenuDraggingAllowed())
                    setMainContainerDraggingState(false);
            } else if (pagerView != null) {
                pagerView.setSelectedPage(pageNumber);
            }
        }

        /**
         * Attaches the bottom view only if it is not already in its container, so the step can be
         * queued more than once.
         */
        private void attachBottomView() {
            if (!isViewAttached(R.id.bottom_view_container, bottomView))
                showInContainer(R.id.bottom_view_container, bottomView);
        }

        private void showPreScreen() {
            tabLayout.setVisibility(View.GONE);
            resetScreenState(MainMenuView2.this);
            // The next drag state is set before the pre-screen view is attached, and the position
            // state right after it.
            dragAnimator.setNextState(BaseDragAnimator.State.PRE_SCREEN);
            showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPositionState(BaseDragAnimator.PositionState.PRE_POSITION);
            showBottomViewAnimated();
            showCrewTypesViewAnimated();
            removeFromContainer(R.id.crew_types_view_container);
            removeFromContainer(R.id.bottom_view_container);
        }

        /**
         * Runs when the fade started in showAllAddressEditing ends. Dragging stays off while the
         * track list is shown, and the adding-from-track flag is cleared.
         */
        private void onBusesFadeEnd() {
            setMainContainerDraggingState(false);
            showInContainer(R.id.main_view_container, trackListView);
            showInContainer(R.id.bottom_view_container, bottomView);
            addingFromTrack = false;
        }

        /**
         * Does something only when animations are enabled and the offer view is not yet in the
         * main container.
         */
        private void showAddingEntrance() {
            setWhiteBackground();
            showMainContainer();
            resetScreenState(MainMenuView2.this);
            if (!isViewAttached(R.id.main_view_container, addressesView) && isAnimationEnabled()) {
                Queue<AnimationStep> firstItemQueue;
                Queue<AnimationStep> transitionQueue;
                // While options are being chosen in the panel menu, the entrance screen opens from
                // the options. It uses an empty first queue and does not reset the overlay.
                if (isSelectingOptionsState()) {
                    AnimationTypes.clearAnimation(topContainer);
                    if (OrderManager.getInstance().usesPanelMenu() && actionQueue.hasAdditionalGroup()) {
                        bottomView.resetAdditionalGroup();
                    }
                    firstItemQueue = actionQueue.createEmptyQueue();
                    transitionQueue = actionQueue.createTransitionQueue(MenuDisplayingType.ADDING_ENTRANCE,
                            () -> hideMenuForEntrance(MainMenuView2.this), this::showEntranceFromOptions);
                } else {
                    // From the main menu the overlay is reset, and the main-screen queue runs
                    // before the entrance transition.
                    resetOverlayAlpha();
                    AnimationTypes.clearAnimation(topContainer);
                    if (OrderManager.getInstance().usesPanelMenu() && actionQueue.hasAdditionalGroup()) {
                        bottomView.resetAdditionalGroup();
                    }
                    firstItemQueue = actionQueue.createMainScreenQueue(true, null);
                    transitionQueue = actionQueue.createTransitionQueue(MenuDisplayingType.ADDING_ENTRANCE,
                            this::hideMainForEntrance, this::showEntranceFromMain);
                }
                animationPlayer.start(transitionQueue, firstItemQueue, animationFactory.entranceAnimation());
            }
        }
    }
}
