/*
 * Drives the order menu's bottom sheet. A single displaying type, set through setDisplayingType,
 * decides which child view fills the main, crew types and bottom containers. setDisplayingType
 * records the previous type, updates the buttons and the top container's tap handler, and tells
 * the listener. updateView then routes the type through onDisplayingTypeChanged to
 * ScreenTransitions or JaldaToController, which either show the view at once or pass queues built
 * by serviceConfig to animationPlayer together with an end action from the transition helper
 * classes. Touches on the containers feed the swipe detector and the drag animator, and
 * RxSubscriptions refreshes the pages until release.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import session.UserSession;
import special_transport.JaldaToProvider;
import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TechListItem;

import java.util.List;

import menu.MenuDisplayingType;
import menu.MenuState;
import menu.ButtonsDisplayingType;

import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import jaldato.JaldaToPanelView;
import app.jaldato.view.JaldaToView;
import ordering.OrderManager;
import settings.Settings2;
import ordermodels.ActiveOrder;
import analytics.AddressSource;
import touch.TouchEventParams;
import config.ServiceConfig;
import presenter.MenuPresenter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseMenuView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.base.TouchHandler;

import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import androidx.appcompat.app.AppCompatActivity;
import app.animation.AnimationQueueRunner;
import app.animation.AnimationStep;
import app.crew.Crew;
import app.jaldato.view.CrewTypeMenuView;
import app.payment.PaymentManager;
import cities.City;
import component.AppComponent;
import config.AppConfig;
import converter.GpsConverter;
import dialogs.AlertDialogs;
import drag.DragParamsFactory;
import gps.GpsProvider;
import helpers.ScreenUtils;
import hints.HintsController;
import hints.SpecialTransportHint;
import jaldato.AddJaldaToView;
import jaldato.JaldaToMainView;
import jaldato.JaldaToOptionsView;
import jaldato.JaldaToPanel;
import java.util.Queue;
import logging.AppLogger;
import map_models.MapScreen;
import app.search.SearchPlace;
import company.Company;
import menu.SavedAddressType;
import menuviews.MenuAdditionalView;
import panels.InfoView;
import requirements.RequirementsProvider;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.base.DragStateLayout;
import addresses.RideStatus;
import trip.TopAction;

/**
 * Answers the callbacks of the child views it builds in initViews, so the children report to this
 * one object and it decides the next displaying type. Its methods are driven by touch, layout and
 * animation callbacks, and the Rx results are moved to the main thread with observeOn before they
 * touch a view.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener,
                                                      ExpandableButtonsView.ExpandableButtonsListener,
                                                      CrewTypeSelectView.CrewTypeSelectListener,
                                                      MenuOptionsView.MenuOptionsListener,
                                                      JaldaToView.JaldaToViewListener,
                                                      JaldaToMenuView.JaldaToListener,
                                                      RatingView.RatingListener,
                                                      TouchHandler.TouchListener,
                                                      OrderPagerView.OrderPagerListener,
                                                      MenuSelectRequirementsListView.RequirementsListener,
                                                      MenuSelectPreOrderView.PreOrderListener,
                                                      PreOrderView.PreOrderViewListener,
                                                      SelectRequirementsView.SelectRequirementsListener,
                                                      MenuCommentView.CommentListener,
                                                      MenuTrackListView.TrackListListener,
                                                      PhoneToDialView.PhoneListener,
                                                      FavoriteAddressesView.FavoriteAddressesListener,
                                                      CrewGroupTypeView.CrewGroupTypeListener,
                                                      ModeSelectView.ModeSelectListener,
                                                      MenuFooterView.FooterListener,
                                                      MenuControlsView.ControlsListener,
                                                      MenuBonusView.BonusListener,
                                                      CodeInputView.CodeInputListener,
                                                      MainMenuCallback,
                                                      MenuPreScreenView.PreScreenListener,
                                                      MenuComboAddressesView.ComboAddressesListener,
                                                      OfferView.OfferListener,
                                                      InvoiceView.InvoiceListener,
                                                      PartnerView.PartnerListener,
                                                      EditView.EditListener,
                                                      BaseMenuView.Listener
{
    private JaldaToPanelView jaldaToPanelView;
    // Guard for setTransparentBackground: true once the transparent colour is applied, so repeated
    // calls do nothing until setWhiteBackground clears it again.
    private boolean isAnimationLocked;
    private MenuFooterView workTimeView;
    private boolean detailsShown;
    private ModeSelectView modeSelectView;
    // Set together with bottomSeparatorForced by setDraggingState; the transitions back to main
    // screens clear both.
    private boolean additionalGroupForced;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
    // Holds the comment or phone view as its inner view (showRequirementsScreen), and a top
    // container tap while adding a comment or phone calls its confirmSelection.
    private SelectRequirementsView bannerView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private OfferView offerView;
    private View contentView;
    private InvoiceView invoiceView;
    private PartnerView partnerView;
    // Its onSwipe override in initSlideMenu only writes swipeDirection; the touch handlers feed it
    // each event after their own handling.
    private SwipeDetector swipeDetector;
    // Moves the sheet between its positions. It is created in initDragAnimator, before any touch
    // listener is attached, and every touch path calls into it.
    private MainMenuDragAnimator dragAnimator;
    // Created in initListeners from the child views it takes; the constructor finishes before any
    // posted measurement or layout callback reads it.
    private ServiceConfig serviceConfig;
    private MenuPresenter menuPresenter;
    // Transition entry points for the displaying types; onDisplayingTypeChanged dispatches to it.
    private ScreenTransitions screenTransitions;
    // End actions handed to animationPlayer; created in createPresenters, after the transitions
    // exist.
    private ScreenTransitionActions screenTransitionActions;
    // End actions for the crew types and pager-menu transitions, also created in createPresenters.
    private CrewTypesTransitionActions crewTypesTransitionActions;
    // Host callbacks; it may stay null, and each call site in this class checks it first.
    private MainMenuListener listener;
    private ContainerTransitionActions containerTransitionActions;
    // Current screen of the menu. It is null until rebuildMenu or another setter runs;
    // onDisplayingTypeChanged then does nothing, and isDisplayingInteractive treats null as
    // interactive.
    private MenuDisplayingType displayingType;
    private JaldaToController jaldaToController;
    // Both previous fields receive the old type in setDisplayingType; the enter and finish steps
    // in ScreenTransitions read this one when they decide what to restore.
    private MenuDisplayingType previousDisplayingType;
    private boolean firstAddressEdit;
    // Holds the same value as previousDisplayingType, written by setDisplayingType and
    // openAddressSelection; the entry transitions, the back handling and onCrewTypeChanged read
    // this one.
    private MenuDisplayingType previousDisplayingType2;
    // Menu container whose measured height bounds how far the sheet can grow
    // (calculateMenuHeight).
    private ViewGroup allMenuContainer;
    // Top container above the sheet; its click handler is replaced on every displaying type
    // change.
    private ViewGroup topContainer;
    // The draggable sheet container; its touches go through onTouchLayer.
    private ViewGroup bottomContainer;
    // Holds the current screen's view as its first child. The touch handlers forward events to
    // that child, and the drag checks compare its layout height.
    private InterceptableFrameLayout mainContainer;
    private boolean queueEnabled;
    // Holds crewTypesView, or the pre-order view on some screens.
    private ViewGroup crewTypesContainer;
    // Same container as buttonsContainer; it holds the bottom buttons view.
    private ViewGroup bottomViewContainer;
    // Last direction from the swipe detector: null before the first swipe, NOT_DETECTED after each
    // gesture ends.
    private SwipeDetector.SwipeDirection swipeDirection;
    private AddressSelectionView addressSelectionView;
    private boolean favoritesCreated;
    private ExpandableButtonsView expandableButtonsView;
    // Keeps the background reset in onMainContainerTouch to one call per gesture.
    private boolean pagerDragNotified;
    private MenuControlsView controlsView;
    private CrewTypeSelectView crewTypesView;
    // Keeps hideGeocodingFinishButton to one call per gesture in onTouchLayer.
    private boolean dragStartNotified;
    private CrewGroupTypeView superGroupView;
    private JaldaToView jaldaToView;
    // Set once the content got a move in this gesture, so it also gets the lift-off.
    private boolean touchPassedToChild;
    // Raw touch-down point, set on ACTION_DOWN and reset to -1 at gesture end; isTapAt treats -1
    // as no down recorded.
    private float downRawX;
    private float downRawY;
    // True once the content took over the current gesture's scrolling; the sheet gets no further
    // moves until the gesture ends.
    private boolean contentScrolling;
    private JaldaToMenuView jaldaToMenuView;
    private boolean bottomSheetVisible;
    private RatingView ratingView;
    private FavoriteAddressesView favoriteAddressesView;
    private boolean isBackgroundSet;
    // Shared with RxSubscriptions; release clears it, which ends all data subscriptions.
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    // Despite the name it carries heights: updateBottomCornerHeight emits the bottom panels'
    // height in pixels here, and getHeightMeasureSubject exposes it.
    private final io.reactivex.subjects.BehaviorSubject<Integer> displayingTypeSubject = io.reactivex.subjects.BehaviorSubject.create();
    // -1 means not measured. resetMeasurements sets all three back to -1, and
    // updateBottomCornerHeight publishes nothing until the ones it needs are set.
    private int menuHeight = -1;
    private int addressesPanelHeight = -1;
    private int crewTypesPanelHeight = -1;
    // Cleared for good by lockMenu; onCrewTypeDoubleClicked opens the crew detail only while this
    // is true.
    private boolean autoExpandEnabled = true;
    // True at start; closeAddressesEdit acts only on its first call and then leaves it false.
    private boolean addressesEditOpen = true;
    // Re-armed on every touch down and lift-off; while true, moves in onTouchLayer may reach the
    // drag animator.
    private boolean handleDragEnabled = true;
    // Read by both touch handlers: when the content can still scroll in the swipe direction, it
    // takes the move before the sheet does.
    private boolean contentScrollableUp = false;
    private boolean contentScrollableDown = false;
    private boolean backgroundChanged = true;

    private JaldaToOptionsView jaldaToOptionsView;
    private EditView editView;
    private boolean menuInitialized;
    private InfoView infoView;
    private HintsController hintsController;
    // Set by onMenuOpened. collapseMenu and expandMenu act only while it is set and clear it, and
    // updateView also clears it after updating the map padding.
    private boolean dragStarted;
    // Set by onStopAddFromTrack and cleared when the track list appears again (showTrackList,
    // onBusesFadeEnd); while set, back and applyPendingLayout return to the track list instead of
    // the main screen.
    private boolean addingFromTrack;
    private SwipeDetector.Callback swipeCallback;
    // While true, resetToMainScreen moves the sheet back to the pre-screen once and clears it.
    private boolean returnToPreScreen;
    private boolean menuHidden;
    private boolean layoutReady;
    private boolean keyboardVisible;
    private boolean firstShow = true;
    // Animation choice for the next transition, read through isNeedToUseAnimation; setState sets
    // it before each state change and several paths clear it.
    private boolean animationsAllowed = true;
    // Cleared on the bus and pre-screen layouts and by setBusyState.
    private boolean bottomEnabled = true;
    private boolean bottomSeparatorForced = false;
    private boolean bonusPanelForced = false;
    private boolean isDragging;
    private boolean dragHandled;
    private CrewTypeMenuView crewTypeMenuView;
    // True at start; collapseMenu and expandMenu clear it at their end whether or not they did
    // anything else.
    private boolean animationRunning = true;
    // When set, the first global layout also calls onLayoutReady with the menu container's height.
    private boolean needToMeasureView;
    // Auction state last given to setFooterState; returning from the auction screen restores it on
    // the buttons view.
    private boolean auctionEnabled;
    private boolean menuRestored;
    // Set while the menu stands at its top position; restoreMainPosition clears it.
    private boolean movedToTop;

    private JaldaToMainView jaldaToMainView;
    private boolean isDraggingEnabled;
    // Plays the queues built by serviceConfig and runs the end action from the transition helpers.
    private AnimationQueueRunner animationPlayer;
    // Set once the special transport options have been shown with animation.
    private boolean bottomSheetLocked;
    // Read and cleared by showBidView, so the offer's order is cleared on one show only.
    private boolean clearOrderOnShow;

    private MenuAdditionalView menuAdditionalView;
    private MainMenuContainerView mainMenuContainerView;
    private ViewGroup headerContainer;
    private ViewGroup buttonsContainer;
    private JaldaToPanel jaldaToPanel;
    private boolean isKeyboardShown;
    private boolean isPaused;
    private DragStateLayout.Listener dragStateListener;
    private boolean isDetached;
    private float lastTouchY;
    private float lastTouchX;
    private boolean isScrolling;
    private boolean isCollapsing;
    private boolean isRestoring;
    private int selectedPageIndex = -1;
    private AddJaldaToView addJaldaToView;
    private float animationOffset;
    private boolean isDraggable = true;

    // Everything is built here through initViews, which also attaches the touch listeners and
    // posts the first measurements; the first screen appears later, when onViewReady calls
    // rebuildMenu.
    public MainMenuView2(Context context)
    {
        super(context);
        initViews();
    }

    // A touch counts as a tap when it ends within 30 px of where it started.
    private boolean isTapAt(float rawY, float rawX)
    {
        float tapThreshold = 30.0f;
        // Example: down at (100, 200) and up at (120, 215) give deltas 20 and 15, both under 30,
        // so it is a tap; up at (135, 200) gives 35 and is not. A -1 down point means the gesture
        // was already reset.
        if ((downRawX != -1) && (downRawY != -1))
        {
            float deltaX = Math.abs(downRawX - rawX);
            float deltaY = Math.abs(downRawY - rawY);
            return deltaX < tapThreshold && deltaY < tapThreshold;
        }
        return false;
    }

    // Only the first call after a white background has any effect; it also clears isBackgroundSet
    // so the next setWhiteBackground paints again.
    private void setTransparentBackground()
    {
        if (!isAnimationLocked)
        {
            isAnimationLocked = true;
            backgroundChanged = false;
            isBackgroundSet = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    // Only the first call after a transparent background, or after resetBackgroundState, has any
    // effect; it clears isAnimationLocked so setTransparentBackground can run again.
    private void setWhiteBackground()
    {
        if (!isBackgroundSet)
        {
            isBackgroundSet = true;
            backgroundChanged = false;
            isAnimationLocked = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.menu_background));
        }
    }

    // Clears both guards and shows white, so the next call of either setter takes effect.
    private void resetBackgroundState()
    {
        isBackgroundSet = false;
        setWhiteBackground();
    }

    // Null (before any swipe) and NOT_DETECTED (after a gesture ends) both mean no direction yet.
    private boolean hasDragDirection()
    {
        return swipeDirection != null && swipeDirection != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    private void clearContainer(int containerId)
    {
        // The container is looked up by id on each call; an id not found below this view is
        // skipped.
        ViewGroup container = findViewById(containerId);
        if (container != null) container.removeAllViews();
    }

    private boolean isNeedToUseAnimation()
    {
        return animationsAllowed;
    }

    private void setNeedToUseAnimation(boolean needToUseAnimation)
    {
        animationsAllowed = needToUseAnimation;
    }

    // While the animation player still holds steps of the last queue built.
    public boolean isAnimationRunning()
    {
        // False before initListeners has created serviceConfig.
        return serviceConfig != null && serviceConfig.isBusy();
    }

    private boolean isViewAttached()
    {
        return isActive();
    }

    private TouchEventParams buildTouchParams(MotionEvent event)
    {
        return createTouchEventParams(event);
    }

    // The menu content gets the touches its container intercepted.
    private void dispatchMotionToChild(MotionEvent event)
    {
        // Only the first child gets the event; an empty container drops it.
        if (mainContainer.getChildCount() > 0) mainContainer.getChildAt(0).dispatchTouchEvent(event);
    }

    private void dispatchTouchToBottom(MotionEvent event)
    {
        // Treats the event as if the sheet container had received it, so drags that start on the
        // content can still move the sheet.
        onTouchLayer(bottomContainer, event);
    }

    private void setMenuHeight(int height)
    {
        // The field is written first so updateBottomCornerHeight sees the new value when it
        // publishes.
        menuHeight = height;
        updateBottomCornerHeight();
    }

    private void updateMenuHeight()
    {
        // Republishes the bottom height from the values already stored. Nothing is re-measured, so
        // the result changes only after a measure method or setMenuHeight ran.
        updateBottomCornerHeight();
    }

    private void stopActiveAnimations()
    {
        // The input and requirement screens call this before they queue their own steps.
        dragAnimator.cancelAnimations();
    }

    // The map keeps its content above the menu.
    private void updateMapPadding()
    {
        if (listener != null) listener.setMapBottomPadding(getMenuHeight());
    }

    private void applyMenuState(MenuState state)
    {
        setState(state);
    }

    // A route with stops between departure and arrival is shown as the track list.
    private boolean isTrackListMode()
    {
        // Example: departure, one stop and arrival are 3 entries and open the track list;
        // departure and arrival alone are 2 and open the combo addresses view. A null list counts
        // as no stops.
        List<RideStatus> stops = OrderManager.getInstance().getStopAddresses();
        return stops != null && stops.size() > 2;
    }

    private void refreshAddressSelection()
    {
        if (addressSelectionView != null) addressSelectionView.updateView();
    }

    // Any one reason suffices: a pre-order time, an auction for the selected crew type, or a
    // non-empty requirement list for that type. A null or empty list alone gives false.
    private boolean hasRequirementsToShow()
    {
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        boolean hasPreOrderTime = OrderManager.getInstance().hasPreOrderTime();
        boolean hasAuction = OrderManager.getInstance().isAuction(crewType);

        List<Requirement> requirements = RequirementsProvider.getInstance().getRequirements(crewType);
        boolean hasRequirements = requirements != null && !requirements.isEmpty();
        return hasPreOrderTime || hasAuction || hasRequirements;
    }


    // Chooses what a tap on the top container does for each displaying type, mostly the visible
    // view's back handler or its confirmSelection. setDisplayingType installs the result on every
    // change; a null result removes the previous handler, so a tap then does nothing.
    private View.OnClickListener getClickListenerFor(MenuDisplayingType type)
    {
        if (type == null)
            return null;

        UserSession userSession = UserSession.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        switch (type)
        {
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
                return this::onComboAddressesViewClick;
            case SELECTING_DEPARTURE_ADDRESS:
                // closeAddressesEdit runs here, when the handler is chosen on each change to an
                // address type, not when the tap happens.
                closeAddressesEdit();
                return this::hideTrackListOnClick;
            case SELECTING_ARRIVAL_ADDRESS:
                closeAddressesEdit();
                // Arrival entry gets no handler: the break leads to the null return.
                break;
            case EDITING_ALL_ADDRESS:
                closeAddressesEdit();
                return this::onTrackListClick;
            case SELECTING_CREW_TYPE:
                // In crew groups mode before a group is chosen the group view confirms; otherwise
                // the detail pager does.
                if (orderManager.isCrewGroupsMode() && !userSession.isCrewGroupSelected())
                    return this::onRequirementsClick;
                return this::onCrewDetailClick;
            case PARTNER:
            case OFFER:
                return this::onOfferClick;
            case AUCTION:
                return this::onEditViewClick;
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_REQUIREMENTS:
                return this::onPagerViewClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return this::onWorkTimeClick;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onJaldaToViewClick;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onJaldaToMenuViewClick;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onJaldaToOptionsViewClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onRatingViewClick;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onFavoriteAddressesViewClick;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onCommentViewClick;
            case ADDING_COMMENT:
            case ADDING_PHONE:
                return this::onCommentClick;
            case CODE_INPUT:
                return this::onSecondaryViewClick;
            case SELECTING_CREW:
                return this::onPrimaryViewClick;
            case BONUS_SELECT:
                return this::onBonusViewClick;
            case ADDING_ENTRANCE:
                return this::onOfferViewClick;
            case INVOICE_AMOUNT:
                return this::onInvoiceViewClick;
           default:
               break;
        }
        return null;
    }

    // The order manager is asked only when an active order exists; with no order nothing can be
    // cancelled.
    private boolean canCancelOrder()
    {
        ActiveOrder order = OrderManager.getInstance().getActiveOrderInfo();
        if (order == null)
            return false;

        return OrderManager.getInstance().canRequestCancel();
    }

    // The sheet can grow only on an upward swipe while mainContainer is shorter than
    // calculateMenuHeight; the track list's limit leaves out the bottom view, so it is lower. With
    // includeInactiveState false, content that can still scroll up blocks growing. Example: limit
    // 1600, current height 900 and swipe UP give true.
    private boolean isSheetExpandable(boolean includeInactiveState)
    {
        final boolean isTrackListView = getViewToShow() instanceof MenuTrackListView;
        final int maxHeight = calculateMenuHeight(isTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (includeInactiveState || !contentScrollableUp) && swipeDirection == SwipeDetector.SwipeDirection.UP && params.height < maxHeight;
    }

    // The sheet can shrink only on a downward swipe while mainContainer is still taller than at the
    // main screen. With includeInactiveState false, content that can still scroll down takes
    // priority and blocks shrinking.
    private boolean isMenuExpandable(boolean includeInactiveState)
    {
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (includeInactiveState || !contentScrollableDown) && swipeDirection == SwipeDetector.SwipeDirection.DOWN && params.height > getMainContainerHeight();
    }

    // The overlay is the top container while it is visible and not faded out (resetOverlayAlpha).
    private boolean isOverlayShown()
    {
        return topContainer.getVisibility() == View.VISIBLE && topContainer.getAlpha() > 0f;
    }

    // Only UP and DOWN count as dragging the sheet.
    private boolean isDragging()
    {
        return swipeDirection != null && (swipeDirection == SwipeDetector.SwipeDirection.DOWN || swipeDirection == SwipeDetector.SwipeDirection.UP);
    }

    // Sends the sheet container's touches to the drag animator and always returns true, which
    // consumes them. On non-interactive screens or for a null event nothing else happens. On the
    // pre-screen a downward swipe is not forwarded to the animator.
    private boolean onTouchLayer(View view, MotionEvent event)
    {
        if (isDisplayingInteractive() && event != null)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Every gesture starts with moves allowed through again.
                    handleDragEnabled = true;
                    if (!(swipeDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == MenuDisplayingType.PRE_SCREEN))
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // On the first move of a gesture the host hides its geocoding finish button.
                    if (listener != null && !dragStartNotified)
                    {
                        dragStartNotified = true;
                        listener.hideGeocodingFinishButton();
                    }

                    if (handleDragEnabled)
                    {
                        if (!(swipeDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == MenuDisplayingType.PRE_SCREEN))
                        {
                            // Moves reach the animator only while the sheet can still grow or
                            // shrink; these calls pass true, so they ignore whether the content
                            // could scroll.
                            if (isSheetExpandable(true) || isMenuExpandable(true))
                            {
                                dragAnimator.handleTouch(buildTouchParams(event), this);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Gesture end: the per-gesture flags are re-armed and the drag is released on
                    // mainContainer before the final event goes to the animator.
                    handleDragEnabled = true; dragStartNotified = false;
                    dragAnimator.releaseDrag(mainContainer);
                    if (!(swipeDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == MenuDisplayingType.PRE_SCREEN))
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    break;
            }
            // The detector sees the event after the switch, so a direction it finds here applies
            // from the next event.
            swipeDetector.handleTouch(event);
        }
        return true;
    }

    // Splits each gesture on mainContainer between the sheet and its content. Down goes to both. A
    // move with a known vertical direction goes to the sheet while it can grow or shrink, else to
    // the content if the content can scroll that way, else nowhere. Up or cancel always goes to
    // the sheet, and goes to the content only when the content saw moves or the touch was a tap.
    // Returns false, leaving the event unconsumed by this listener.
    private boolean onMainContainerTouch(View v, MotionEvent event)
    {
        if (!isDisplayingInteractive() || event == null)
        {
            // Non-interactive screens or a null event: any event goes straight to the content and
            // the sheet stays put.
            if (event != null)
                dispatchMotionToChild(event);
            return false;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The down point is kept for isTapAt at lift-off.
                downRawY = event.getRawY();
                downRawX = event.getRawX();
                dispatchTouchToBottom(event);
                dispatchMotionToChild(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the detector reports a direction, moves reach neither the sheet nor the
                // content.
                if (!hasDragDirection())
                    break;

                if (isDragging())
                {
                    // These calls pass false, so content that can still scroll keeps the move.
                    if (isSheetExpandable(false) || isMenuExpandable(false))
                    {
                        if (!pagerDragNotified)
                        {
                            // The first sheet move of a gesture over the crew group detail pager
                            // makes the background white once.
                            if (dragAnimator.getCurrentView() instanceof CrewGroupDetailInfoPagerView)
                            {
                                pagerDragNotified = true;
                                resetBackgroundState();
                            }
                        }

                        // If the content already took this gesture, the sheet gets nothing more
                        // even though it could move.
                        if (!contentScrolling)
                            dispatchTouchToBottom(event);
                        break;
                    }

                    // The content itself can still scroll in the swipe direction.
                    boolean canHandleDrag = (swipeDirection == SwipeDetector.SwipeDirection.UP && contentScrollableUp) ||
                                            (swipeDirection == SwipeDetector.SwipeDirection.DOWN && contentScrollableDown);
                    if (canHandleDrag)
                    {
                        contentScrolling = true;
                    }
                    else
                    {
                        // Neither the sheet nor the content can move this way, so the move is
                        // dropped.
                        break;
                    }
                }
                // Reached by moves without a vertical drag and by content scrolling; the flag
                // makes the lift-off reach the content too.
                dispatchMotionToChild(event);
                touchPassedToChild = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dispatchTouchToBottom(event);
                // The content gets the lift-off only if it saw moves or the touch stayed within
                // the tap radius, so a sheet drag does not end as a click on the content.
                if (touchPassedToChild || isTapAt(event.getRawY(), event.getRawX()))
                    dispatchMotionToChild(event);
                // Per-gesture state is reset; -1 marks no touch-down for the next isTapAt.
                swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                pagerDragNotified = false;
                touchPassedToChild = false;
                downRawY = -1.0f;
                downRawX = -1.0f;
                contentScrolling = false;
                break;
        }

        // Runs for every event that got past the early return.
        swipeDetector.handleTouch(event);
        return false;
    }

    // Calls showInContainer only when mainContainer is empty or holds another view first, so
    // showing the current view again does nothing. Null is ignored.
    private void showMainView(View view)
    {
        if (view == null)
        {
            return;
        }
        if (mainContainer.getChildCount() == 0)
        {
            showInContainer(R.id.main_view_container, view);
            return;
        }
        View child = mainContainer.getChildAt(0);
        if (child != view)
        {
            showInContainer(R.id.main_view_container, view);
        }
    }

    // Stores the crew types panel's height and republishes the bottom height.
    private void measureCrewTypesPanel()
    {
        // The view's natural height at the menu's width: measured at no width, the car classes'
        // list would lay out no row, and keep none until its next layout.
        AnimationTypes.measureHeight(crewTypesView);
        crewTypesPanelHeight = crewTypesView.getMeasuredHeight();
        updateBottomCornerHeight();
    }

    // Moves the pre-order view into the crew types container when it needs showing, and shrinks
    // mainContainer by the crew types view's original height, or by the pre-order view's measured
    // height when that original height is 0. When it no longer needs showing, the container is
    // emptied and the same amount is added back. Example: height 900 and original height 200 give
    // 700 on show and 900 again on hide.
    private void updateCrewTypesVisibility()
    {
        if (preOrderView.needsDisplay() && !hasChildView(
                R.id.crew_types_view_container, preOrderView))
        {
            showInContainer(R.id.crew_types_view_container, preOrderView);
            ViewGroup.LayoutParams lp = mainContainer.getLayoutParams();
            int height = crewTypesView.getViewOriginalHeight();
            int finalHeight = height == 0 ? AnimationTypes.measureHeight(preOrderView) : height;
            lp.height = lp.height - finalHeight;
            mainContainer.setLayoutParams(lp);
            mainContainer.requestLayout();

        }
        else if (!preOrderView.needsDisplay() && hasChildView(R.id.crew_types_view_container, preOrderView))
        {
            ViewGroup.LayoutParams lp = mainContainer.getLayoutParams();
            int height = crewTypesView.getViewOriginalHeight();
            int finalHeight = height == 0 ? AnimationTypes.measureHeight(preOrderView) : height;
            clearContainer(R.id.crew_types_view_container);
            lp.height = lp.height + finalHeight;
            mainContainer.setLayoutParams(lp);
            mainContainer.requestLayout();
        }
    }

    // Measures addressSelectionView with unspecified specs on both axes (measure(0, 0)) and stores
    // its height in menuHeight, the address part of the published bottom height.
    private void measurePreOrderPanel()
    {
        addressSelectionView.measure(0, 0);
        menuHeight = addressSelectionView.getMeasuredHeight();
        updateBottomCornerHeight();
    }

    // Stores the bottom buttons view's height in addressesPanelHeight and republishes.
    private void measureAddressesPanel()
    {
        expandableButtonsView.measure(0, 0);
        addressesPanelHeight = AnimationTypes.measureHeight(expandableButtonsView);
        updateBottomCornerHeight();
    }

    private void attachTouchLayerListener()
    {
        // Every sheet touch goes through onTouchLayer, which consumes it.
        bottomContainer.setOnTouchListener((view, event) -> onTouchLayer(view, event));
    }

    private void setOrderPanelVisible(boolean visible)
    {
        // The flag is passed on as the address view's loading state.
        addressSelectionView.setLoading(visible);
    }

    // Leaves the top container visible but fully transparent, which isOverlayShown counts as not
    // shown. Animated transitions from the main screen call it before they ask serviceConfig for
    // their first queue.
    private void resetOverlayAlpha()
    {
        topContainer.setVisibility(View.GONE);
        topContainer.setAlpha(0.0f);
        topContainer.setVisibility(View.VISIBLE);
    }

    private void attachMainContainerListener()
    {
        // Every main container touch goes through onMainContainerTouch.
        mainContainer.setOnTouchListener((view, event) -> onMainContainerTouch(view, event));
    }

    // Opens the arrival suggestions directly: the main container is emptied, the combo view
    // cleared and set to arrival, the top container shown, and the sheet marked at TOP. The
    // pre-screen's "where" tap is logged twice, as a named event and through
    // onPreScreenWhereClick.
    private void showComboAddresses()
    {
        clearContainer(R.id.main_view_container);
        if (!hasChildView(R.id.main_view_container, comboAddressesView))
        {
            comboAddressesView.clearInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            showInContainer(R.id.main_view_container, comboAddressesView);
        }
        topContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1.0f);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        // The buttons go back to the main screen's set after setDisplayingType chose the set for
        // the suggestions.
        setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
        AddressSource.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        AddressSource.getInstance().onPreScreenWhereClick();
        comboAddressesView.setFocusable(true);
        if (listener != null)
            listener.updateShowCrewsButton();
        setNeedToUseAnimation(true);
    }

    // Each measurement is posted to its own view, so it runs later on the UI thread, after the
    // constructor has also created serviceConfig, which updateBottomCornerHeight reads.
    private void postMeasurements()
    {
        crewTypesView.post(() -> measureCrewTypesPanel());
        addressSelectionView.post(() -> measurePreOrderPanel());
        expandableButtonsView.post(() -> measureAddressesPanel());
    }

    private void hideCrewTypesPanel()
    {
        crewTypesView.refresh();
    }

    // The special transport screens and the bus, frame-partner and become-driver screens are not
    // interactive: the touch handlers leave the sheet alone there, and onCrewTypeChanged and
    // onOrderReset make the sheet's first child invisible. A null type counts as interactive.
    private boolean isDisplayingInteractive()
    {
        return !(displayingType == MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT ||
                displayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT ||
                displayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME ||
                displayingType == MenuDisplayingType.ADDING_SPECIAL_TRANSPORT ||
                displayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE ||
                displayingType == MenuDisplayingType.BUS_SELECTED ||
                displayingType == MenuDisplayingType.FRAME_PARTNER ||
                displayingType == MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS ||
                displayingType == MenuDisplayingType.BECOME_DRIVER);
    }

    // Top container tap in crew groups mode before a group is chosen: the group view confirms.
    private void onRequirementsClick(View view)
    {
        if (superGroupView != null) superGroupView.confirmSelection();
    }

    // Forgets all three heights, so nothing is published until the posted measurements have filled
    // in those the current mode needs.
    private void resetMeasurements()
    {
        menuHeight = -1;
        addressesPanelHeight = -1;
        crewTypesPanelHeight = -1;
        postMeasurements();
    }

    private boolean isNotAuction()
    {
        return displayingType != MenuDisplayingType.AUCTION;
    }

    // Top container tap on crew type selection: the detail pager confirms.
    private void onCrewDetailClick(View view)
    {
        if (crewGroupDetailPager != null) crewGroupDetailPager.confirmSelection();
    }

    // Saves the comment view's text as the driver comment, then opens the special transport
    // request when that feature is enabled, otherwise the requirements page.
    private void sendOrderComment()
    {
        OrderManager.getInstance().setDriverComment(commentView.getOrderComment());
        setState(Settings2.getInstance().isJaldaToEnabled() ? MenuState.SELECTING_SPECIAL_TRANSPORT_REQUEST : MenuState.SELECTING_REQUIREMENTS);
    }

    // Top container tap on the special transport work time screen: the footer view confirms.
    private void onWorkTimeClick(View view)
    {
        if (workTimeView != null) workTimeView.confirmSelection();
    }

    // A bus type always gives the bus screen. Crew type selection is kept only when all of these
    // hold: it was the previous type, crew groups mode is on, the mode select view is attached and
    // the type is a group. Anything else, a null type included, returns to the main screen.
    private void updateDisplayingTypeForCrew()
    {
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        if (type != null && type.isBus())
        {
            setDisplayingType(MenuDisplayingType.BUS_SELECTED);
        }
        else if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE &&
                OrderManager.getInstance().isCrewGroupsMode() && modeSelectView.isAttachedToWindow() &&
                type != null && type.isGroup())
        {
            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
        }
        else
        {
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        }
    }

    private void onCommentClick(View view)
    {
        if (bannerView != null)
            bannerView.confirmSelection();
    }

    // Acts only on its first call: addressesEditOpen starts true and no code in this class sets it
    // back, so heights are re-measured and the close event logged once.
    private void closeAddressesEdit()
    {
        if (addressesEditOpen)
        {
            addressesEditOpen = false;
            postMeasurements();
            AddressSource.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    // Confirms the track list when there is one and reports the edit, then always leaves address
    // editing through applyPendingLayout.
    private void onTrackListClick(View view)
    {
        if (trackListView != null)
        {
            trackListView.confirmSelection();
            AddressSource.getInstance().onAddressesEdited();
        }
        applyPendingLayout();
    }

    // Publishes the height of the menu's bottom panels once they have been measured.
    private void updateBottomCornerHeight()
    {
        int defaultRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        boolean showAdditionalGroup = Settings2.getInstance().isJaldaToEnabled();
        boolean isCrewOrder = OrderManager.getInstance().isCrewGroupsMode();
        if (displayingType == MenuDisplayingType.PRE_SCREEN)
        {
            // Pre-screen: only the pre-screen height and the corner radius count. Example:
            // menuHeight 400 and radius 16 publish 416.
            if (menuHeight == -1) return;
            displayingTypeSubject.onNext(menuHeight + defaultRadius);
        }
        else if (UserSession.getInstance().isCompactMode())
        {
            // Compact mode: the crew types panel, the radius and a normal margin. Example: 200 +
            // 16 + 12 = 228.
            if (crewTypesPanelHeight == -1) return;
            int normalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
            displayingTypeSubject.onNext(crewTypesPanelHeight + defaultRadius + normalMargin);
        }
        else
        {
            // Full mode waits for the address and buttons heights, and for the crew types height
            // when crew types are shown. In special transport crew groups mode the additional
            // group's height is taken back out. Example: 400 + 300 − 0 + 200 + 16 = 916.
            if (menuHeight != -1 && addressesPanelHeight != -1)
            {
                if (!serviceConfig.showsCrewTypes() || crewTypesPanelHeight != -1)
                {
                    int bottom = menuHeight + addressesPanelHeight - (
                            showAdditionalGroup && isCrewOrder
                            ? AnimationTypes.measureHeight(expandableButtonsView.getAdditionalGroup()) : 0);
                    displayingTypeSubject.onNext(bottom + crewTypesPanelHeight + defaultRadius);
                }
            }
        }
    }

    // Top container tap on departure entry: confirms the track list if there is one.
    private void hideTrackListOnClick(View view)
    {
        if (trackListView != null)
        {
            trackListView.confirmSelection();
        }
    }

    private void logPaymentOptionsOpen()
    {
        AddressSource.getInstance().logEvent("on_payment_options_open", new Bundle());
    }

    private void trackPreOrderOpen()
    {
        AddressSource.getInstance().logEvent("on_pre_order_open", new Bundle());
    }

    // Starts the transition to the screen of the current displaying type.
    private void applyDisplayingType()
    {
        onDisplayingTypeChanged();
    }

    // The collapsed sheet keeps no top panel.
    private void hideTopPanel()
    {
        topContainer.setVisibility(View.GONE);
    }

    // Pre-screen: an untagged crew types view is added and removed again in one call, leaving the
    // container empty. Main screen with crew types on and no visible top container: the view is
    // added if missing. Crew types off, or no current list: the container is collapsed. Other
    // cases leave the container as it is.
    private void updateCrewTypesContainer()
    {
        if (displayingType == MenuDisplayingType.PRE_SCREEN)
        {
            if (crewTypesView.getTag() == null)
            {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
                clearContainer(R.id.crew_types_view_container);
            }
        }
        else if (!hasChildView(R.id.crew_types_view_container, crewTypesView) && serviceConfig.showsCrewTypes()
                && !isOverlayShown() && displayingType == MenuDisplayingType.NOTHING_SELECTED)
        {
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        else if (!serviceConfig.showsCrewTypes() || serviceConfig.getCurrentCrewTypes() == null)
        {
            AnimationTypes.collapse(crewTypesContainer);
        }
    }

    // Top container tap on partner or offer: the mode select view confirms.
    private void onOfferClick(View v)
    {
        if (modeSelectView != null)
            modeSelectView.confirmSelection();
    }

    // Opens nothing and only logs. With something to show it logs "on_requirements_open" with the
    // requirements_selected flag; otherwise, with pre-order enabled, "on_pre_order_open";
    // otherwise nothing.
    private void openRequirementsOrPreOrder()
    {
        AddressSource src;
        String event;
        Bundle eventParams;
        if (hasRequirementsToShow())
        {
            src = AddressSource.getInstance();
            event = "on_requirements_open";
            eventParams = getRequirementsEventBundle();
        }
        else if (OrderManager.getInstance().isPreOrderEnabled())
        {
            src = AddressSource.getInstance();
            event = "on_pre_order_open";
            eventParams = new Bundle();
        }
        else
        {
            return;
        }

        src.logEvent(event, eventParams);
    }

    // Moved from MainMenuView2.2.java

    // Runs the screen transition for the current displaying type
    private void onDisplayingTypeChanged() {
        // Returns before logging because name() would throw on a null type. With no type set, the
        // listener gets no height update and nothing screenTransitions.
        if (displayingType == null) {
            return;
        }
        // Every change logs the type and updates the map padding before any transition, so the
        // padding follows even for types the switch leaves alone.
        AppLogger.getInstance().debug(MainMenuView2.class, displayingType.name());
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.setMapBottomPadding(getMenuHeight());
        }
        CrewTypeSelectView typesView = crewTypesView;
        if (typesView != null) {
            // Partial selection of crew types is turned off on every change; this method never
            // turns it back on.
            typesView.setPartialSelectable(false);
        }
        // Each case hands off to one transition and returns; a type without a case falls to
        // default and changes nothing on screen.
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                screenTransitions.showMainPosition();
                return;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                screenTransitions.showAddressSelection();
                return;
            case NOTHING_SELECTED:
                screenTransitions.updateBottomLayout();
                return;
            case SELECTING_REQUIREMENTS:
                // Page indices come from the pager adapter, so the page follows the adapter's
                // current layout.
                screenTransitions.selectPage(MenuDisplayingType.SELECTING_REQUIREMENTS,
                        pagerView.getPagerAdapter().requirementsPageIndex);
                return;
            case SELECTING_CREW_TYPE:
                screenTransitions.showCrewGroupDetail();
                return;
            case SELECTING_PAYMENT_OPTIONS:
                // Payment goes through getPaymentPagerIndex, which may open the requirements page
                // instead.
                screenTransitions.selectPage(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                return;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                jaldaToController.showCommentView();
                return;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                jaldaToController.selectJaldaToOptions();
                return;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                jaldaToController.selectAvailableJaldaTo();
                return;
            case ADDING_SPECIAL_TRANSPORT:
                jaldaToController.addJaldaTo();
                return;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                jaldaToController.showRateView();
                return;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                jaldaToController.showJaldaToWorkTime();
                return;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                jaldaToController.selectJaldaToWorkTime();
                return;
            case SELECTING_PRE_ORDER_TIME:
                screenTransitions.selectPage(MenuDisplayingType.SELECTING_PRE_ORDER_TIME,
                        pagerView.getPagerAdapter().preOrderPageIndex);
                return;
            case ADDING_COMMENT:
                screenTransitions.showRequirementsScreen(MenuDisplayingType.ADDING_COMMENT, commentView);
                return;
            case ADDING_PHONE:
                screenTransitions.showRequirementsScreen(MenuDisplayingType.ADDING_PHONE, phoneToDialView);
                return;
            case EDITING_ALL_ADDRESS:
                screenTransitions.showAllAddressEditing();
                return;
            case PARTNER:
                screenTransitions.showPartnerCrewSelection();
                return;
            case SELECTING_CREW:
                screenTransitions.showCrewSelection();
                return;
            case CODE_INPUT:
                screenTransitions.showInputScreen(MenuDisplayingType.CODE_INPUT, codeInputView);
                return;
            case BONUS_SELECT:
                screenTransitions.showInputScreen(MenuDisplayingType.BONUS_SELECT, bonusView);
                return;
            case ADDING_ENTRANCE:
                // In special transport mode the entrance screen is the special transport one.
                if (Settings2.getInstance().isJaldaToMode()) {
                    jaldaToController.addEntrance();
                    return;
                }
                screenTransitions.showAddingEntrance();
                return;
            case BUS_SELECTED:
                screenTransitions.showBusSelected();
                return;
            case INVOICE_AMOUNT:
                screenTransitions.showInvoiceAmount();
                return;
            case AUCTION:
                screenTransitions.showSelectingCrew();
                return;
            case OFFER:
                screenTransitions.showOfferCrewSelection();
                return;
            case PRE_SCREEN:
                screenTransitions.showPreScreen();
                return;
            case BECOME_DRIVER:
                screenTransitions.showBecomeDriver();
                return;
            case FRAME_PARTNER:
                screenTransitions.showPartnerCrewType();
                return;
            default:
                return;
        }
    }

    // Top container tap while a crew is being selected: the controls view goes back.
    private void onPrimaryViewClick(View view) {
        MenuControlsView panel = this.controlsView;
        if (panel != null) {
            panel.onBackClick();
        }
    }

    // Logs only while analytics are enabled.
    private void logPreOrderOpenEvent() {
        if (OrderManager.getInstance().isAnalyticsEnabled()) {
            AddressSource.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    // Only crew type selection shows the tab indicator. In full mode with one crew type or none it
    // is INVISIBLE, keeping its space; in fast mode, or with several types, it is VISIBLE. Every
    // other type sets it GONE, and a null type leaves it unchanged.
    private void updatePagerVisibility() {
        MenuDisplayingType type = displayingType;
        if (type != null) {
            int visibility;
            switch (type) {
                case SELECTING_CREW_TYPE:
                    visibility = !OrderManager.getInstance().isFastMode()
                            && (UserSession.getInstance().hasOnlyOneCrewType() || UserSession.getInstance().hasNoCrewTypes())
                            ? View.INVISIBLE : View.VISIBLE;
                    break;
                default:
                    visibility = View.GONE;
                    break;
            }
            setPagerVisibility(visibility);
        }
    }

    // Top container tap on code input: the input view goes back and the buttons view is told the
    // input closed.
    private void onSecondaryViewClick(View view) {
        CodeInputView inputView = codeInputView;
        if (inputView != null) {
            inputView.onBackClick();
        }
        ExpandableButtonsView buttonsView = this.expandableButtonsView;
        if (buttonsView != null) {
            buttonsView.onCodeInputClosed();
        }
    }

    // Tags the buttons view with its measured height once; a null tag is what the pre-screen and
    // animated paths check before measuring again.
    private void showBottomView() {
        if (expandableButtonsView.getTag() == null) {
            setViewTag(AnimationTypes.measureHeight(expandableButtonsView), expandableButtonsView);
        }
    }

    // Pre-screen: an untagged buttons view is added and removed in one call. Main screen: the view
    // is added if missing, and only while serviceConfig does not report busy.
    private void showBottomViewForState() {
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (expandableButtonsView.getTag() == null) {
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
                clearContainer(R.id.bottom_view_container);
            }
        } else if (!hasChildView(R.id.bottom_view_container, expandableButtonsView) && !isAnimationRunning()
                && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            showInContainer(R.id.bottom_view_container, expandableButtonsView);
        }
    }

    // Top container tap on bonus selection: the bonus view goes back and the buttons view is told
    // it closed.
    private void onBonusViewClick(View view) {
        MenuBonusView menuBonusView = bonusView;
        if (menuBonusView != null) {
            menuBonusView.onBackClick();
        }
        ExpandableButtonsView buttonsView = this.expandableButtonsView;
        if (buttonsView != null) {
            buttonsView.onBonusSelectClosed();
        }
    }

    // Departure and arrival pick the matching full entry screen; any other or null saved type
    // leaves the displaying type unchanged.
    private void setDisplayingTypeFromAddressType() {
        SavedAddressType type = SavedAddressesProvider.getInstance().getSelectedAddressType();
        if (type == SavedAddressType.DEPARTURE) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS);
        } else if (type == SavedAddressType.ARRIVAL) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    // Top container tap on entrance entry: the offer view goes back, then address editing ends
    // through applyPendingLayout.
    private void onOfferViewClick(View view) {
        OfferView view1 = offerView;
        if (view1 != null) {
            view1.onBackClick();
        }
        applyPendingLayout();
    }

    // Stores the crew types view's measured height in its tag, once; rebuildMenu clears the tag
    // first so the height is taken afresh.
    private void showCrewTypesView() {
        if (crewTypesView.getTag() == null) {
            setViewTag(AnimationTypes.measureHeight(crewTypesView), crewTypesView);
        }
    }

    private void showCrewTypesViewForState() {
        showInContainer(R.id.crew_types_view_container, crewTypesView);
    }

    // With the panel enabled and the view neither attached nor tagged, adds it and, on the next
    // global layout, tags it with its laid-out height; on the pre-screen the container is emptied
    // again, so only the height remains. The listener removes itself first, so it runs once.
    private void showCrewTypesViewAnimated() {
        if (serviceConfig.isCrewTypesPanelEnabled()
                && !hasChildView(R.id.crew_types_view_container, crewTypesView)
                && crewTypesView.getTag() == null) {
            showCrewTypesViewForState();
            ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationTypes.measureHeight(crewTypesView);
                        setViewTag(height, crewTypesView);
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            clearContainer(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    // Top container tap on the invoice: going back always lands on payment options.
    private void onInvoiceViewClick(View view) {
        InvoiceView view1 = invoiceView;
        if (view1 != null) {
            view1.onBackPressed();
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            refreshState();
        }
    }

    // Fills in the crew type's default requirements only when nothing is selected and defaults
    // exist; an existing selection is never replaced.
    private void restoreDefaultRequirements() {
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        List<Requirement> selected = RequirementsProvider.getInstance().getSelectedFor(type);
        List<Requirement> defaults = RequirementsProvider.getInstance().getDefaultRequirements(type);
        if ((selected == null || selected.isEmpty()) && defaults != null && !defaults.isEmpty()) {
            RequirementsProvider.getInstance().setRequirements(type, defaults);
        }
    }

    // Same measuring scheme as showCrewTypesViewAnimated, for the buttons view in the bottom
    // container.
    private void showBottomViewAnimated() {
        if (!hasChildView(R.id.bottom_view_container, expandableButtonsView) && expandableButtonsView.getTag() == null) {
            showBottomViewForState();
            ViewTreeObserver viewTreeObserver = expandableButtonsView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        expandableButtonsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationTypes.measureHeight(expandableButtonsView);
                        setViewTag(height, expandableButtonsView);
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            clearContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    // Top container tap on a pager page: the pager goes back.
    private void onPagerViewClick(View view) {
        OrderPagerView view1 = pagerView;
        if (view1 != null) {
            view1.onBackPressed();
        }
    }

    // Sets the main screen's type and buttons without a transition; callers follow with updateView
    // or refreshState.
    private void resetToNothingSelected() {
        MenuDisplayingType type = MenuDisplayingType.NOTHING_SELECTED;
        setDisplayingType(type);
        setTabsAndButtonDisplayingType(type);
    }

    // Crew group type mode uses the group view, otherwise the detail pager; showCrewGroup and
    // showCrewGroupDetail both ask here, so they agree on the view.
    private BaseView getCrewGroupDetailView() {
        if (serviceConfig.isCrewGroupTypeMode()) {
            return superGroupView;
        }
        return crewGroupDetailPager;
    }

    // The sheet's peek height: 120 dp when the order manager asks for the large peek, otherwise 60
    // dp, converted by ScreenUtils.
    private int getMainContainerHeight() {
        return ScreenUtils.dpToPx(OrderManager.getInstance().useLargePeekHeight() ? 120 : 60);
    }

    // Screen height minus the status bar and the small header. Example: 2400 − 80 − 160 = 2160 px.
    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int actionBarHeight = (int) TaxophoneApplication.instance()
                .getResources()
                .getDimension(R.dimen.header_view_height_small);
        return ScreenUtils.getScreenHeight() - statusBarHeight - actionBarHeight;
    }

    // In full mode, coming back from the invoice stays on payment; with no requirement selected,
    // no cashless payment and no bonus, the requirements page opens instead; otherwise payment.
    // Fast mode always opens payment.
    private int getPaymentPagerIndex() {
        if (!OrderManager.getInstance().isFastMode()) {
            if (previousDisplayingType2 == MenuDisplayingType.INVOICE_AMOUNT) {
                return pagerView.getPagerAdapter().paymentPageIndex;
            }
            if (!RequirementsProvider.getInstance().hasSelected()
                    && !PaymentManager.getInstance().getPaymentOptions().isCashless()
                    && !PaymentManager.getInstance().getPaymentOptions().isUseBonus()) {
                return pagerView.getPagerAdapter().requirementsPageIndex;
            }
            return pagerView.getPagerAdapter().paymentPageIndex;
        }
        return pagerView.getPagerAdapter().paymentPageIndex;
    }

    // requirements_selected is the string "true" only when the selected list is non-empty; null
    // counts as none.
    private Bundle getRequirementsEventBundle() {
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        List<Requirement> list = RequirementsProvider.getInstance().getSelectedFor(type);
        Bundle bundle = new Bundle();
        bundle.putString("requirements_selected", list != null && !list.isEmpty() ? "true" : "false");
        return bundle;
    }

    // Peek height, plus the crew types panel when visible, plus the buttons view. Example: 180 +
    // 200 + 300 = 680.
    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        return (serviceConfig.isCrewTypesPanelVisible()
                ? mainContainerHeight + AnimationTypes.measureHeight(crewTypesView)
                : mainContainerHeight) + AnimationTypes.measureHeight(expandableButtonsView);
    }

    // The invoice shows the pager on its payment page, and selects that page while answering; a
    // route with stops shows the track list; anything else the combo addresses view.
    private View getViewToShow() {
        if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPageIndex);
            return pagerView;
        }
        if (isTrackListMode()) {
            return trackListView;
        }
        return comboAddressesView;
    }

    // Like dispatchMotionToChild, also skipping a null event or a null first child.
    private void dispatchTouchToDetails(MotionEvent event) {
        if (event != null && mainContainer.getChildCount() > 0) {
            View child = mainContainer.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    // Top container tap on the auction: unsaved edits are discarded, then full mode returns to the
    // main screen and fast mode to the previous type. A null previous type is ignored by
    // setDisplayingType, so the type stays.
    private void onEditViewClick(View view) {
        EditView view1 = editView;
        if (view1 != null && view1.hasChanges()) {
            editView.discardChanges();
        }
        setDisplayingType(!OrderManager.getInstance().isFastMode() ? MenuDisplayingType.NOTHING_SELECTED : previousDisplayingType2);
        refreshState();
    }

    // A route with stops opens full address editing; from the pre-screen the arrival suggestions;
    // otherwise the departure suggestions. previousDisplayingType2 is read before the change, so
    // the check sees the screen being left.
    private void openAddressSelection() {
        previousDisplayingType2 = displayingType;
        setDisplayingType(isTrackListMode() ? MenuDisplayingType.EDITING_ALL_ADDRESS
                : previousDisplayingType2 == MenuDisplayingType.PRE_SCREEN
                        ? MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                        : MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    // Passes the event to the sheet container; null is ignored.
    private void dispatchTouchToMainContainer(MotionEvent event) {
        if (event != null) {
            bottomContainer.dispatchTouchEvent(event);
        }
    }

    // Top container tap on the suggestions: the combo view goes back.
    private void onComboAddressesViewClick(View view) {
        MenuComboAddressesView view1 = comboAddressesView;
        if (view1 != null) {
            view1.onBackPressed();
        }
    }

    private void updatePagerWorkMode() {
        // Full mode is the one other than fast mode (the two the order analytics name).
        if (OrderManager.getInstance().isFastMode()) {
            pagerView.setWorkMode(OrderPagerView.WorkMode.FAST);
        } else if (!OrderManager.getInstance().isFastMode()) {
            pagerView.setWorkMode(OrderPagerView.WorkMode.FULL);
        }
    }

    // Rebuilds the main screen without a transition: the buttons and, when enabled, the crew types
    // are re-added with their containers reset, the address view takes the main container, state
    // is refreshed, and the animator is marked at MAIN_POSITION with the location button shown.
    private void resetMainScreen() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        if (!hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
            showInContainer(R.id.bottom_view_container, expandableButtonsView);
            AnimationTypes.resetView(bottomViewContainer);
        }
        if (serviceConfig.isCrewTypesPanelEnabled()) {
            if (!hasChildView(R.id.crew_types_view_container, crewTypesView)) {
                AnimationTypes.resetView(crewTypesContainer);
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }
        // The main container is hidden before addressSelectionView is re-added, so it is not shown until a
        // later step makes it visible.
        clearContainer(R.id.main_view_container);
        if (!hasChildView(R.id.main_view_container, addressSelectionView)) {
            showInContainer(R.id.main_view_container, addressSelectionView);
        }
        preScreenView.setAlpha(1.0F);
        // Fast mode with compact buttons starts with the buttons hidden.
        if (OrderManager.getInstance().isFastMode() && OrderManager.getInstance().isCompactButtons()) {
            expandableButtonsView.setButtonsShown(false);
        }
        refreshState();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            // The listener hears onMainScreenShown before the state is updated, and
            // setMainScreenVisible(true) only after.
            menuListener.onMainScreenShown();
        }
        dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
        MainMenuListener menuListener2 = listener;
        if (menuListener2 != null) {
            menuListener2.setCurrentLocationButtonVisible(true);
        }
    }

    // Top container tap on the special transport options: that view goes back.
    private void onJaldaToViewClick(View view) {
        JaldaToView view1 = this.jaldaToView;
        if (view1 != null) {
            view1.onBackPressed();
        }
    }

    // Top container tap on the available special transport list: that view goes back.
    private void onJaldaToMenuViewClick(View view) {
        JaldaToMenuView view1 = this.jaldaToMenuView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    // Top container tap while adding special transport: the options view goes back.
    private void onJaldaToOptionsViewClick(View view) {
        JaldaToOptionsView view1 = jaldaToOptionsView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    // Stores the measured height of the view in its tag
    private void setViewTag(int height, View view) {
        if (view != null) {
            view.setTag(Integer.valueOf(height));
        }
    }

    // Builds the drag parameters the animator reads for this event and the current displaying
    // type.
    private TouchEventParams createTouchEventParams(MotionEvent event) {
        TouchEventParams params;
        // Track list mode and combo address mode use different drag parameters. The shared views,
        // and the event are then filled in the same way.
        if (isTrackListMode()) {
            params = DragParamsFactory.createTrackListParams(displayingType);
        } else {
            params = DragParamsFactory.createComboParams(displayingType);
        }
        params.bottomExpandedView = crewTypesView;
        params.bottomCollapsedView = expandableButtonsView;
        params.extraView = preScreenView;
        params.secondExtraView = crewTypesView;
        params.motionEvent = event;
        return params;
    }

    // Top container tap on the special transport comment: the comment view goes back.
    private void onCommentViewClick(View view) {
        MenuCommentView view1 = commentView;
        if (view1 != null) {
            view1.onBackPressed();
        }
    }

    // The most the main container may grow to: the menu container's measured height minus the
    // small header and the corner radius. With excludeBottomView the bottom container's height
    // comes off too, less the buttons when fast mode has them compact, and fast mode also removes
    // the screen corner radius. Example: 2200 − 160 − 16 = 2024, and 1724 with a 300 px bottom.
    // Before the first layout the measured heights are 0.
    private int calculateMenuHeight(boolean excludeBottomView) {
        OrderManager orderManager = OrderManager.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int totalHeight = allMenuContainer.getMeasuredHeight();
        int bottomHeight = bottomViewContainer.getMeasuredHeight();
        if (orderManager.isFastMode() && orderManager.isCompactButtons()) {
            bottomHeight -= expandableButtonsView.getButtonsViewHeight();
        }
        int height = totalHeight - headerHeight - cornerRadius;
        if (excludeBottomView) {
            height -= bottomHeight;
            if (orderManager.isFastMode()) {
                height -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return height;
    }

    // Top container tap on the work type screen: the rating view goes back.
    private void onRatingViewClick(View view) {
        RatingView view1 = ratingView;
        if (view1 != null) {
            view1.onBackPressed();
        }
    }

    // Shows the sheet container if hidden; an already visible one is left alone.
    private void showMainContainer() {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    // Removes the sheet container from layout (GONE) while it is visible.
    private void hideMainContainer() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    // Top container tap on the attributes screen: the favourites view goes back.
    private void onFavoriteAddressesViewClick(View view) {
        FavoriteAddressesView view1 = this.favoriteAddressesView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    // The anchor is shown only while the sheet container is visible; otherwise its visibility is
    // left as it is.
    private void showDetailsView() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    // The anchor is removed only while the sheet container is visible, as in showDetailsView.
    private void hideDetailsView() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.GONE);
        }
    }

    // The main screen is rebuilt, then the map shows crew markers and the host hears the menu
    // collapsed; without a listener only the rebuild happens.
    private void resetToCrews() {
        resetMainScreen();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.setMarkersDisplayingType(MapScreen.MAIN_SCREEN_CREWS);
            listener.onMenuCollapsed();
        }
    }

    // Shown only when the context is a BaseActivity; otherwise nothing happens.
    private void showUnableToCancelOrderDialog(int messageResId) {
        if (getContext() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getContext();
            new AlertDialogs.AlertDialogBuilder(activity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(messageResId)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.defaultTag());
        }
    }

    // Moved from MainMenuView2.3.java; its class comment:
    /**
     * Основной класс для отображения главного меню.
     * <p>
     * Главное меню является контейнером для View-компонентов меню и осуществляет их взаимодействие между собой.
     */

    /**
     * Обрабатывает нажатие «Назад».
     *
     * @return true, если нажатие обработано одним из компонентов меню.
     */
    public boolean handleBackPressed() {
        // Leaving full address entry returns to the suggestions for the same end; when a stop is
        // being added from the track, applyPendingLayout returns to the track instead of updating
        // in place.
        MenuDisplayingType currentType = displayingType;
        if (currentType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
            if (addingFromTrack) applyPendingLayout(); else updateView();
            if (listener != null) listener.onGeocodingCancelled();
            return true;
        }
        if (currentType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
            if (addingFromTrack) applyPendingLayout(); else updateView();
            if (listener != null) listener.onGeocodingCancelled();
            return true;
        }
        // Then each child gets back in a fixed order, and the first that handles it ends the
        // search, so this order decides which screen closes when several are attached.
        if (superGroupView != null && superGroupView.onBackPressed()) {
            return true;
        }
        if (crewGroupDetailPager != null && crewGroupDetailPager.onBackPressed()) {
            return true;
        }
        if (jaldaToView != null && jaldaToView.onBackPressed()) {
            return true;
        }
        if (jaldaToMenuView != null && jaldaToMenuView.onBackPressed()) {
            return true;
        }
        if (infoView != null && infoView.onBackPressed()) {
            return true;
        }
        if (workTimeView != null && workTimeView.onBackPressed()) {
            return true;
        }
        if (ratingView != null && ratingView.onBackPressed()) {
            return true;
        }
        if (pagerView != null && pagerView.onBackPressed()) {
            return true;
        }
        if (bannerView != null && bannerView.onBackPressed()) {
            return true;
        }
        if (trackListView != null && trackListView.onBackPressed()) {
            AddressSource.getInstance().logTrackListClosed();
            return true;
        }
        if (modeSelectView != null && modeSelectView.onBackPressed()) {
            return true;
        }
        // The comment view's back runs whenever the search reaches it, but counts as handled only
        // in special transport mode with a comment set.
        if (commentView != null && commentView.onBackPressed() && Settings2.getInstance().isJaldaToMode()
                && OrderManager.getInstance().hasComment()) {
            return true;
        }
        if (favoriteAddressesView != null && favoriteAddressesView.onBackPressed()) {
            return true;
        }
        if (controlsView != null && controlsView.onBackPressed()) {
            return true;
        }
        if (codeInputView != null && codeInputView.onBackPressed()) {
            return true;
        }
        if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        }
        // The combo view is asked only while attached; a handled back turns animation on for the
        // next transition.
        if (comboAddressesView != null && comboAddressesView.isAttachedToWindow() && comboAddressesView.onBackPressed()) {
            setNeedToUseAnimation(true);
            return true;
        }
        if (offerView != null && offerView.onBackPressed()) {
            return true;
        }
        // Back from the invoice lands on payment options.
        if (invoiceView != null && invoiceView.isAttachedToWindow() && invoiceView.onBackPressed()) {
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            refreshState();
            return true;
        }
        if (partnerView != null && partnerView.isAttachedToWindow() && partnerView.onBackPressed()) {
            // Back from the partner: with pre-order enabled the main screen, otherwise the
            // previous type.
            setDisplayingType(OrderManager.getInstance().isPreOrderEnabled() ? MenuDisplayingType.NOTHING_SELECTED : previousDisplayingType2);
            refreshState();
            return true;
        }
        // The entrance and the route list are left as a tap beside them leaves them (getClickListenerFor).
        if (currentType == MenuDisplayingType.ADDING_ENTRANCE || currentType == MenuDisplayingType.EDITING_ALL_ADDRESS) {
            // getClickListenerFor returns a listener for both of these types, so the call has a
            // target.
            getClickListenerFor(currentType).onClick(topContainer);
            return true;
        }
        // An order option's page or input, or the crew selection, goes back to the menu's main screen.
        if (currentType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS || currentType == MenuDisplayingType.SELECTING_REQUIREMENTS
                || currentType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME || currentType == MenuDisplayingType.BONUS_SELECT
                || currentType == MenuDisplayingType.CODE_INPUT || currentType == MenuDisplayingType.ADDING_PHONE
                || currentType == MenuDisplayingType.ADDING_COMMENT
                || currentType == MenuDisplayingType.SELECTING_CREW) {
            // No animation, so the main screen appears at once.
            setNeedToUseAnimation(false);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            updateView();
            return true;
        }
        // Nothing handled: false leaves back to the caller.
        return false;
    }

    @Override
    public void setConfirmEnabled(boolean isEnabled) {
        // Ignored until the buttons view exists.
        if (expandableButtonsView != null)
            expandableButtonsView.setFooterButtonState(isEnabled);
    }

    @Override
    public boolean isAuctionReady() {
        // Only the auction screen waits for the partner view; every other type is ready.
        if (displayingType != MenuDisplayingType.AUCTION) return true;
        return partnerView.isReady();
    }

    // Full refresh in a fixed order: buttons, crew types container, the type's transition, tabs,
    // bottom view and all children, then the map padding if a drag had started, the requirements
    // and the crew list scroll. Does nothing while the view is inactive. Clearing dragStarted here
    // means a following collapseMenu or expandMenu does nothing.
    @Override
    public void updateView() {
        if (!isViewAttached()) return;
        if (expandableButtonsView != null) {
            expandableButtonsView.updateButtons(true);
        }
        updateCrewTypesContainer();
        applyDisplayingType();
        updatePagerVisibility();
        showBottomViewForState();
        refreshAllViews();
        if (dragStarted) {
            dragStarted = false;
            updateMapPadding();
        }
        refreshRequirements2();
        if (crewTypesView != null) {
            crewTypesView.scrollToSelected();
        }
    }

    public boolean isNotSelectingAddress() {
        // False on the pre-screen and during full address entry.
        return !isPreScreenMode() && !isSelectingAddressEdit();
    }

    public void dismissCrewTypes() {
        if (crewTypesView != null) crewTypesView.resetScroll();
    }

    @Override
    public void setFooterEnabled(boolean isEnabled) {
        expandableButtonsView.setFooterButtonState(isEnabled);
    }

    public boolean isAtTopPosition() {
        // Reads the animator's position, not its position state.
        return dragAnimator.getPosition() == BaseDragAnimator.Position.TOP_POSITION;
    }

    public void collapseBottomSheet() {
        if (partnerView != null) {
            partnerView.collapse();
        }
    }

    @Override
    public void updateWorkTime() {
        workTimeView.refreshWorkTime();
    }

    public boolean isSelectingFromSuggested() {
        // Also true on the crew type, requirements and payment screens, not only the address
        // suggestions.
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED || displayingType == MenuDisplayingType.SELECTING_CREW_TYPE || displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS || displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Обновляет состояние боттом-шита при выборе автобуса.
     */
    public void showBusSelectedLayout() {
        // The sheet container is made visible before the bus layout is built.
        if (bottomContainer.getVisibility() != VISIBLE) bottomContainer.setVisibility(VISIBLE);

        // Crew types are added only when the config shows them and they are missing.
        if (serviceConfig.isCrewTypesShown() && !hasChildView(R.id.crew_types_view_container, crewTypesView)) {
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }

        // The main container is emptied and its animated size cleared, so only crew types and a
        // thin bottom stay.
        mainContainer.removeAllViews();
        AnimationTypes.clearContainer(mainContainer);
        // The bottom container and the buttons shrink to one normal margin; the buttons stay in
        // layout but invisible.
        final int bottomViewHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        AnimationTypes.setViewHeight(bottomViewContainer, bottomViewHeight);
        AnimationTypes.setViewHeight(expandableButtonsView, bottomViewHeight);
        expandableButtonsView.setVisibility(INVISIBLE);

        // The additional group is hidden and collapsed but keeps its measured height as its size.
        expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
        expandableButtonsView.getAdditionalGroup().setAlpha(1F);
        expandableButtonsView.setExpanded(false);
        final int additionalGroupHeight = AnimationTypes.measureHeight(expandableButtonsView.getAdditionalGroup());
        AnimationTypes.setViewHeight(expandableButtonsView.getAdditionalGroup(), additionalGroupHeight);

        if (serviceConfig.isCrewTypesShown()) {
            crewTypesView.animate().alpha(1F).setDuration(150L).start();
            // Crew types keep the larger of measured and original height, so an earlier collapse
            // does not leave them short.
            final int crewTypesHeight = Math.max(AnimationTypes.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
            AnimationTypes.setViewHeight(crewTypesView, crewTypesHeight);
        }

        serviceConfig.setDisplayState(MenuDisplayingType.BUS_SELECTED);

        topContainer.setAlpha(0F);

        this.crewTypesView.resetScroll();

        // The scroll resets at once; the selected type is scrolled into view 250 ms later.
        this.crewTypesView.postDelayed(crewTypesView::scrollToSelected, 250L);

        dragAnimator.moveToPosition(BaseDragAnimator.Position.MAIN_POSITION);


        this.expandableButtonsView.refreshState();
        this.setDisplayingType(MenuDisplayingType.BUS_SELECTED);
        this.setTabsAndButtonDisplayingType(MenuDisplayingType.BUS_SELECTED);
        this.addressSelectionView.setAlpha(1F);

        this.expandableButtonsView.setAlpha(1F);
        this.crewTypesView.setAlpha(1F);
        this.expandableButtonsView.getBottomSeparator().setAlpha(1F);

        // The sheet stays draggable, the host redraws the map, and the bottom view is marked
        // disabled on the bus screen.
        this.setMainContainerDraggingState(true);
        if (listener != null) {
            listener.onMapUpdateRequested();
        }
        this.bottomSeparatorForced = false;
        this.bonusPanelForced = false;
        this.bottomEnabled = false;
    }

    /**
     * Вызывается при редактировании адреса отправления.
     */
    @Override
    public void onDepartureEdit() {
        // Animated departure suggestions; the listener hears the departure was chosen.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshState();
        // The combo view's type is set after refreshState.
        if (comboAddressesView != null)
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);

        if (listener != null) listener.onDepartureSelected();
    }

    @Override
    public void onArrivalRequested() {
        // Same as onDepartureEdit for arrival, without telling the listener.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshState();
        if (comboAddressesView != null)
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
    }

    // Moved from MainMenuView.java
    @Override
    public void onCancel() {
        // Main screen again, and the host restores its map buttons.
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        refreshState();

        if (listener != null) {
            listener.restoreMapButtons();
        }
    }

    // Moved from MainMenuView.java (its showAddingEntrance)
    @Override
    public void onEntranceClicked() {
        // Entrance screen with animation; the host redraws the map.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        refreshState();

        if (listener != null) {
            listener.onMapUpdateRequested();
        }
    }

    // Opens the stop whose index the order manager holds.
    public void refreshOrderStop() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshState();
        if (comboAddressesView != null)
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
    }

    /**
     * Возвращает главное меню к пре-скрину.
     */
    @Override
    public void resetToMainScreen() {
        // The flag is cleared before the move, so one request returns once; bottomEnabled is
        // cleared either way.
        if (returnToPreScreen) {
            returnToPreScreen = false;
            dragAnimator.moveToPosition(BaseDragAnimator.Position.PRE_POSITION);
            AnimationTypes.clearContainer(mainContainer);
            if (!hasChildView(R.id.main_view_container, preScreenView)) {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            // Fades in over 150 ms only when not already opaque.
            if (preScreenView.getAlpha() != 1F) preScreenView.animate().alpha(1F).setDuration(150L).start();
            if (hasChildView(R.id.bottom_view_container, expandableButtonsView)) clearContainer(R.id.bottom_view_container);
            if (hasChildView(R.id.crew_types_view_container, crewTypesView)) {
                clearContainer(R.id.crew_types_view_container);
            }
            // Only the next state is set; no startAnimation call follows here.
            dragAnimator.setNextState(BaseDragAnimator.State.PRE_SCREEN);
        }
        bottomEnabled = false;
    }

    @Override
    public void togglePreOrderTime() {
        // Does nothing without pre-order or a pager. Opening selects the page and freezes dragging
        // but runs no updateView; closing refreshes state.
        if (!OrderManager.getInstance().isPreOrderEnabled()) return;

        if (pagerView == null) return;

        if (displayingType != MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPageIndex);
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
            setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
            setMainContainerDraggingState(false);
        } else {
            setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            refreshState();
        }
    }

    public boolean isSelectingAddress() {
        // Also true while the sheet is at BOTTOM_POSITION.
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION;
    }

    @Override
    public void openPaymentOptions() {
        // Goes through setState, which turns animation on and logs the opening.
        applyMenuState(MenuState.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Обработчик выбора шаблона на пре-скрине.
     */
    @Override
    public void onPreScreenSelected(RideStatus templateStatus, boolean showMap) {
        ActiveOrder orderInfo = OrderManager.getInstance().getOrderInfo();
        // The template becomes the destination only when both an order and a template exist.
        if (orderInfo != null && templateStatus != null) {
            orderInfo.setDestination(templateStatus);
        }
        if (showMap) {
            AddressSource.getInstance().logMapShown();
        }

        Bundle eventData = new Bundle();
        AddressSource.getInstance().logEvent("on_pre_screen_template_click",
                eventData);

        // После выбора шаблона переходим на Main Screen.
        dragAnimator.setNextState(BaseDragAnimator.State.MAIN_SCREEN).startAnimation(() -> resetMainScreen());
        // The top container is hidden at once, not when the animation ends.
        topContainer.setVisibility(View.GONE);
    }

    @Override
    public void onExpandedRequested() {
        // TOP_POSITION is marked only when the expand animation ends.
        dragAnimator.setNextState(BaseDragAnimator.State.EXPANDED).startAnimation(() -> dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION));
    }

    public boolean isSelectingAddressEdit() {
        return displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS;
    }

    public void dismissPhoneToDial() {
        if (phoneToDialView != null) phoneToDialView.dismiss();
    }

    // Cancelling the invalid-number dialog drops the number and closes the phone view.
    private void onPhoneErrorCancelled() {
        OrderManager.getInstance().setPhoneToDial(null);
        dismissPhoneToDial();
    }

    /**
     * Вызывается при переключении страниц pagerView.<br>Переводит главное меню в нужное состояние.
     */
    @Override
    public void onPagerPageSelected(final int position) {
        // Payment is tab 1, requirements 0 and pre-order 2 on the pre-order view, as in setState.
        if (position == pagerView.getPagerAdapter().paymentPageIndex) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            logPaymentOptionsOpen();
            if (preOrderView != null) preOrderView.setSelectedTab(1);

            // Without payment methods the sheet cannot be dragged.
            if (!PaymentManager.getInstance().hasPaymentMethods()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }

        } else if (position == pagerView.getPagerAdapter().requirementsPageIndex) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            openRequirementsOrPreOrder();
            if (preOrderView != null) preOrderView.setSelectedTab(0);

            // Dragging is turned on only when requirements are disabled; otherwise it stays as it
            // was.
            if (!RequirementsProvider.getInstance().isRequirementsEnabled()) {
                setMainContainerDraggingState(true);
            }

        } else if (position == pagerView.getPagerAdapter().preOrderPageIndex && OrderManager.getInstance().isPreOrderEnabled()) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
            setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
            if (preOrderView != null) preOrderView.setSelectedTab(2);

            setMainContainerDraggingState(false);
            trackPreOrderOpen();
        }
        expandableButtonsView.refreshState();
    }

    @Override
    public void onStopAddFromTrack() {
        // The stop index points at the last stop, count − 1; for example 3 stops give index 2.
        // getOrderInfo is dereferenced, so an order must exist.
        addingFromTrack = true;
        int stopIndex = OrderManager.getInstance().getOrderInfo().getStopCount();
        OrderManager.getInstance().setStopIndex(stopIndex - 1);
        refreshOrderStop();

        AddressSource.getInstance().logStopAddedFromTrack();
        AddressSource.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    public void onLayoutReady(int menuHeight) {
        // The drag animator learns its peek and expanded heights on every call.
        dragAnimator.setMainScreenHeight(getMainContainerHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());

        // With a listener, the pre-screen also sets mainContainer to the given height, and the
        // stored menu height is set on the next post; the parameter shadows the field, which
        // setMenuHeight writes.
        if (listener != null) {
            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                AnimationTypes.setViewHeight(mainContainer, menuHeight);
            }
            preScreenView.post(() -> setMenuHeight(menuHeight));
        }
    }

    /**
     * Возвращает меню из выбора адреса: к списку адресов при добавлении остановки из трека,
     * иначе к главному экрану.
     */
    public void applyPendingLayout() {
        // The route may have changed: its fares are asked again.
        if (listener != null) listener.onRouteUpdated();
        // From the track: the top container is shown, content and buttons made transparent, then
        // the sheet expands and full address editing appears when the animation ends.
        if (addingFromTrack) {
            topContainer.setVisibility(View.VISIBLE);

            View firstChild = mainContainer.getChildAt(0);
            if (firstChild != null) {
                firstChild.setAlpha(0f);
            }
            expandableButtonsView.setAlpha(0f);

            dragAnimator.setNextState(BaseDragAnimator.State.EXPANDED)
                    .startAnimation(() -> showEditingAllAddress());
        } else {
            // Otherwise back to the main screen without animation, then animated to MAIN_SCREEN.
            topContainer.setVisibility(View.GONE);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            setNeedToUseAnimation(false);
            refreshState();
            // What the search's steps left on the containers goes after the refresh, which still
            // collapses the crew types for the search (the config's type changes in it).
            AnimationTypes.clearContainer(mainContainer);
            AnimationTypes.clearContainer(bottomViewContainer);
            AnimationTypes.clearContainer(crewTypesContainer);
            // The my-location button, which the address search hid, shows again.
            if (listener != null) listener.setCurrentLocationButtonVisible(true);
            // With route points and an additional group, its animated size is cleared too.
            if (OrderManager.getInstance().hasRoutePoints() && serviceConfig.hasAdditionalGroup()) {
                AnimationTypes.clearContainer(expandableButtonsView.getAdditionalGroup());
            }
            // restoreMainPosition runs at the end and clears movedToTop.
            dragAnimator.setNextState(BaseDragAnimator.State.MAIN_SCREEN)
                    .startAnimation(() -> restoreMainPosition());
        }
    }

    /**
     * Передаёт анимацию слушателю, если предыдущим состоянием не был выбор автобуса.
     */
    @Override
    public void animateExpand(View viewToAnimate, View viewToHide, View viewToShow, View[] viewsToHide, int newParentContainerId, int newParentPosition, PropertyAnimation.AnimationEndListener onEndListener) {
        // Skipped after the bus screen, and then onEndListener is not called either. The method
        // reference adapts the end listener to the host's finish type.
        if (listener != null && previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED) {
            listener.onMenuExpandAnimation(viewToAnimate, viewToHide, viewToShow, viewsToHide, newParentContainerId, newParentPosition, onEndListener::onAnimationEnd);
        }
    }

    @Override
    public void animateCollapse(View arrivalViews, View departureContainer, View view, View[] dividers, int heightFrom,
                                PropertyAnimation.AnimationEndListener onEndListener) {
        // Without a listener nothing runs, onEndListener included.
        if (listener != null) {
            listener.onMenuCollapseAnimation(arrivalViews, departureContainer, view, dividers, heightFrom, onEndListener::onAnimationEnd);
        }
    }

    public void handleTopAction(TopAction action) {
        // Null does nothing; actions other than departure and arrival carry a stop index, stored
        // before the stop opens.
        if (action == null) return;
        if (action == TopAction.DEPARTURE) {
            onDepartureEdit();
        } else if (action == TopAction.ARRIVAL) {
            onArrivalRequested();
        } else {
            OrderManager.getInstance().setStopIndex(action.getStopIndex());
            refreshOrderStop();
        }
    }

    @Override
    public void refreshBottomViews() {
        // Both refreshes skip views not created yet.
        if (expandableButtonsView != null) {
            expandableButtonsView.refreshState();
        }
        if (preOrderView != null) {
            preOrderView.refreshState();
        }
    }

    @Override
    public void onSelectionChanged() {
        // Any selection change is handled as a crew type change.
        onCrewTypeChanged();
    }

    // Moved from MainMenuView.java (its setCrewTypesSelectable)
    @Override
    public void notifySelectable(boolean selectable) {
        crewTypesView.setSelectable(selectable);
    }

    // Moved from MainMenuView.java (its onCrewTypeSelected)
    @Override
    public void onCrewTypeDoubleClicked(CrewType crewType) {
        // Opens the detail for the double-clicked type unless lockMenu disabled it; the type is
        // given to the pager before the transition, and the opening is logged.
        if (autoExpandEnabled) {
            crewGroupDetailPager.setSelectedCrewType(crewType);

            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            refreshState();

            final AddressSource addressSource = AddressSource.getInstance();
            addressSource.logCrewTypeOpened();
        }
    }

    // Re-synchronises the menu after the selected crew type changes. The pager and pre-order view
    // are created anew, then the buttons, address view, listener and pages refresh. Bus types
    // switch to the bus state from the main or crew screen, leaving a bus returns to the main
    // screen, and a super group may open crew type selection. Multi-mode types end early.
    @Override
    public void onCrewTypeChanged() {
        Settings2 settings = Settings2.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        UserSession userSession = UserSession.getInstance();

        // The pager and pre-order view are created anew for the type, replacing the fields.
        initRequirementsView();
        initPreOrderView();

        if (expandableButtonsView != null) {
            expandableButtonsView.setUseAnimation(true);
            expandableButtonsView.refreshState();
        }
        CrewType selectedCrewType = userSession.getSelectedCrewType();
        if (addressSelectionView != null) {
            addressSelectionView.setNeedAnimation(true);
            // Delivery, multi-mode, fixed-route, auction and cargo types reset the entered
            // addresses.
            if (selectedCrewType != null && (selectedCrewType.isDelivery() || selectedCrewType.isMultiMode() || selectedCrewType.isFixedRoute() || selectedCrewType.isAuction() || selectedCrewType.isCargo())) {
                addressSelectionView.resetAddresses();
                addressSelectionView.refreshState();
            }
        }
        if (listener != null)
            listener.onCrewTypeSelected();

        if (pagerView != null)
            pagerView.refreshPages();

        // In special transport mode the addresses refresh, and the address view too unless an
        // address is being entered.
        if (settings.isJaldaToMode()) {
            jaldaToView.refreshAddresses();
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {

                if (expandableButtonsView != null) {
                    expandableButtonsView.setUseAnimation(true);
                }
                refreshAddressSelection();
            }
        }


        // Delivery and multi-mode types refresh the address view, except during address entry and
        // on the bus screen unless the type is fixed-route.
        if (selectedCrewType != null && (selectedCrewType.isDelivery() || selectedCrewType.isMultiMode())) {
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS && (displayingType != MenuDisplayingType.BUS_SELECTED || selectedCrewType.isFixedRoute()) && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                refreshAddressSelection();
            }
        }
        if (modeSelectView != null && selectedCrewType != null && selectedCrewType.isMultiMode()) {
            modeSelectView.setCrewType(selectedCrewType);
        }
        // A bus from the main or crew screen switches to the bus state, outside super groups and
        // special transport mode; the tabs hide unless the previous type was already the bus.
        if (selectedCrewType != null && selectedCrewType.isBus()) {
            if ((displayingType == MenuDisplayingType.NOTHING_SELECTED || displayingType == MenuDisplayingType.SELECTING_CREW) && !selectedCrewType.isSuperGroup() && !settings.isJaldaToMode()) {
                applyMenuState(MenuState.BUS_SELECTED);

                if (listener != null) {
                    if (previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED) {
                        listener.onTabsHidden(expandableButtonsView);
                    }
                }
            }
        } else if (selectedCrewType != null && !selectedCrewType.isBus() && !selectedCrewType.isSuperGroup() && !selectedCrewType.isAuction() && (displayingType == MenuDisplayingType.BUS_SELECTED) && !settings.isJaldaToMode()) {
            applyMenuState(MenuState.NOTHING_SELECTED);
        }

        // The group view gets the type's super group; with pre-order on and a non-empty group,
        // crew type selection opens.
        if (superGroupView != null && ((selectedCrewType != null && !selectedCrewType.isMultiMode() && !selectedCrewType.isDelivery()) || (selectedCrewType != null && selectedCrewType.isSuperGroup()))) {
            selectedCrewType = userSession.getSuperGroup(selectedCrewType);
            superGroupView.setSuperGroup(selectedCrewType);

            if (orderManager.isPreOrderEnabled() && !settings.isJaldaToMode() && selectedCrewType != null && !userSession.getGroupCrewTypes(selectedCrewType).isEmpty()) {
                applyMenuState(MenuState.SELECTING_CREW_TYPE);
            }
        }

        if (controlsView != null) {
            controlsView.setSelectable(false);
            controlsView.refreshControls();
        }

        // Multi-mode returns here, skipping the animation flag and the visibility update below.
        if (modeSelectView != null && selectedCrewType != null && selectedCrewType.isMultiMode()) {
            modeSelectView.setCrewType(selectedCrewType);
            if (addressSelectionView != null) addressSelectionView.updateHeight();
            return;
        }

        if (addressSelectionView != null) {
            addressSelectionView.updateHeight();
        }
        setNeedToUseAnimation(true);
        // The sheet's first child keeps its space but is hidden on non-interactive screens;
        // bottomContainer must have a child here.
        bottomContainer.getChildAt(0).setVisibility(isDisplayingInteractive() ? VISIBLE : INVISIBLE);
    }


    // Refreshes the crew views and resets the buttons; the detail pager resets its page only off
    // crew type selection and outside special transport mode.
    public void refreshSubViews() {
        if (crewGroupDetailPager != null && displayingType != MenuDisplayingType.SELECTING_CREW_TYPE && !Settings2.getInstance().isJaldaToMode()) {
            crewGroupDetailPager.resetPage();
            crewGroupDetailPager.refreshState();
        }
        if (crewTypesView != null) {
            crewTypesView.refreshState();
        }
        if (expandableButtonsView != null) {
            expandableButtonsView.resetButtons();
        }
        if (crewTypesView != null) {
            crewTypesView.refreshList();
        }
        if (superGroupView != null) {
            if (OrderManager.getInstance().isPreOrderEnabled()) {
                superGroupView.refreshState();
            }
        }
    }

    @Override
    public void onCommentRequested() {
        // Comment screen, reached through refreshState.
        setDisplayingType(MenuDisplayingType.ADDING_COMMENT);
        refreshState();
    }

    @Override
    public void showBonusSelect() {
        // Bonus and code input go through updateView instead of refreshState.
        setDisplayingType(MenuDisplayingType.BONUS_SELECT);
        updateView();
    }

    @Override
    public void showCodeInput() {
        setDisplayingType(MenuDisplayingType.CODE_INPUT);
        updateView();
    }


    public void updateMainHeight() {
        // Ignored before the address view exists.
        if (addressSelectionView != null) {
            addressSelectionView.updateHeight();
        }
    }


    @Override
    public void onTipsChanged(double newTip) {
        // Ignored without a partner view. A non-zero tip enables tips at that amount, for example
        // 50.0; zero disables them and stores 0.0.
        if (partnerView == null) return;
        if (newTip != 0) {
            PaymentManager.getInstance().setTipsEnabled(true);
            PaymentManager.getInstance().setTipsAmount(newTip);
        } else {
            PaymentManager.getInstance().setTipsEnabled(false);
            PaymentManager.getInstance().setTipsAmount(0.0);
        }
    }

    /**
     * Сворачивает шторку.
     */
    @Override
    public void onCollapseRequested() {
        // hideTopPanel runs when the collapse animation ends.
        dragAnimator.setNextState(BaseDragAnimator.State.COLLAPSE).startAnimation(() -> hideTopPanel());
    }

    // Moved from MainMenuView2.4.java; its class comment:

    public void onPause() {
        // Applies the crew type menu's choice when the host pauses.
        if (crewTypeMenuView != null) {
            crewTypeMenuView.applyCrewType();
        }
    }

    @Override
    public void onCancel2() {
        // The host redraws the map.
        if (this.listener != null) {
            listener.onMapUpdateRequested();
        }
    }

    @Override
    public void onCrewSelectionDone() {
        // Finishing crew selection saves the comment and moves on (sendOrderComment).
        sendOrderComment();
    }

    public void lockMenu() {
        // Disables opening the crew detail by double click; nothing in this class enables it
        // again.
        autoExpandEnabled = false;
    }

    @Override
    public void onReset() {
        // Not forwarded on the auction screen.
        if (listener != null && isNotAuction()) {
            listener.onDepartureReset();
        }
    }

    // The address block grows its container only while it is the main container's content.
    @Override
    public boolean isExpandable() {
        return hasChildView(R.id.main_view_container, addressSelectionView);
    }

    @Override
    public void onClear() {
        // Clearing opens the arrival suggestions and tells the host the arrival was reset.
        setNeedToUseAnimation(true);
        if (this.comboAddressesView != null) {
            this.comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshState();
        if (listener != null) {
            listener.onArrivalReset();
        }
    }

    public void setFooterVisible(boolean visible) {
        expandableButtonsView.setFooterVisible(visible);
    }

    // The footer shows the work time of the special transport just picked.
    @Override
    public void onWorkTechSelected(TechListItem item) {
        updateWorkTime();
    }

    public void refreshCrewGroups() {
        // Reloads the available special transport list.
        jaldaToMenuView.reload();
    }

    @Override
    public void onAddPhoneRequested() {
        setDisplayingType(MenuDisplayingType.ADDING_PHONE);
        refreshState();
    }

    @Override
    public void onCrewTypeRequested() {
        // The tabs are shown unless coming from the bus or crew type screen.
        if (listener != null && previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED && previousDisplayingType2 != MenuDisplayingType.SELECTING_CREW_TYPE) {
            listener.onTabsShown(expandableButtonsView);
        }
    }

    public void resetAddressesView() {
        // true is passed to the combo view's reset.
        if (comboAddressesView != null) {
            comboAddressesView.reset(true);
        }
    }

    // Finishes a drag started in onMenuOpened. From the pre-screen or main screen it opens address
    // editing at TOP: the combo view or the track list, sized by setMainContainerTargetHeight,
    // with crew types removed and the buttons set for the shown view. On other screens it only
    // fades the visible views back in. Nothing happens unless dragStarted is set.
    @Override
    public void collapseMenu() {
        if (dragStarted) {
            final View viewToShow = getViewToShow();
            if (displayingType == MenuDisplayingType.PRE_SCREEN || displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                dragStarted = false;

                // Running container animations are cancelled before the layout changes below.
                PropertyAnimation.cancel(crewTypesContainer);
                PropertyAnimation.cancel(bottomViewContainer);

                // Below TOP the edit view is shown; already at TOP only the present child fades in
                // over 150 ms.
                if (dragAnimator.getPositionState() != BaseDragAnimator.Position.TOP_POSITION) {
                    showMainView(viewToShow);
                } else {
                    final View presetScreenView = mainContainer.getChildAt(0);
                    if (presetScreenView != null) {
                        presetScreenView.animate().alpha(1.0f).setDuration(150).start();
                    }
                }

                // The track list's height leaves out the bottom view.
                setMainContainerTargetHeight(viewToShow instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);

                // The combo view goes without buttons; the track list keeps them compact and the
                // sheet fixed.
                if (viewToShow instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
                    expandableButtonsView.setCompactMode(true);
                    setMainContainerDraggingState(false);
                }

                expandableButtonsView.refresh();

                crewTypesView.setAlpha(1.0f);
                expandableButtonsView.setAlpha(1.0f);
                topContainer.animate().alpha(1.0f).setDuration(150).start();
                if (listener != null) {
                    listener.updateShowCrewsButton();
                }

                comboAddressesView.setFocusable(true);

                // The position is marked TOP only after the layout changes above. serviceConfig is
                // then told the current displaying type, which this branch leaves unchanged.
                dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
                serviceConfig.onDisplayingTypeChanged(displayingType);
                setNeedToUseAnimation(true);
                additionalGroupForced = false;
                bottomSeparatorForced = false;
            } else {
                // Other screens: only the visible views fade back in.
                if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    // Crew type detail: white background now, transparent 500 ms later.
                    resetBackgroundState();
                    new Handler().postDelayed(this::setTransparentBackground, 500);
                    crewGroupDetailPager.animate().alpha(1f).setDuration(150).start();
                    expandableButtonsView.animate().alpha(1f).setDuration(150).start();

                    mainContainer.animate().alpha(1f).setDuration(150).start();
                    View pageFrame = mainContainer.getChildAt(0);
                    if (pageFrame != null && pageFrame.getAlpha() < 1) {
                        pageFrame.animate().alpha(1f).setDuration(150).start();
                    }

                } else if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                    setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);

                    showMainView(viewToShow);
                    topContainer.animate().alpha(1f).setDuration(150).start();
                    View invoiceView = mainContainer.getChildAt(0);
                    if (invoiceView != null && invoiceView.getAlpha() < 1) {
                        invoiceView.animate().alpha(1f).setDuration(150).start();
                    }

                    if (serviceConfig.isAdditionalGroupEnabled()) {
                        PropertyAnimation.cancel(expandableButtonsView.getAdditionalGroup());
                        expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        expandableButtonsView.getAdditionalGroup().animate().alpha(1f).setDuration(150).start();
                    }
                    if (expandableButtonsView.getAlpha() < 1) {
                        expandableButtonsView.animate().alpha(1f).setDuration(150).start();
                    }
                } else {
                    topContainer.animate().alpha(1f).setDuration(150).start();
                    View pageFrame = mainContainer.getChildAt(0);
                    if (pageFrame != null && pageFrame.getAlpha() < 1) {
                        pageFrame.animate().alpha(1f).setDuration(150).start();
                    }
                    if (expandableButtonsView.getAlpha() < 1) {
                        expandableButtonsView.animate().alpha(1f).setDuration(150).start();
                    }
                    View crewTypesView = crewTypesContainer.getChildAt(0);
                    // Crew selection also fades the visible crew types back in.
                    if (displayingType == MenuDisplayingType.SELECTING_CREW) {
                        if (crewTypesView != null) {
                            if (crewTypesView.getVisibility() == View.VISIBLE) {
                                if (crewTypesView.getAlpha() < 1) {
                                    crewTypesView.animate().alpha(1f).setDuration(150).start();
                                }
                            }
                        }
                    }
                }

            }
        }
        // Cleared whether or not dragStarted was set.
        animationRunning = false;

    }

    @Override
    public void onCreateOrderClick() {
        // Forwarded to the host.
        if (listener != null) listener.onCreateOrderClick();
    }

    @Override
    public void onPaymentOptionsRequested() {
        // Both requests go through setState.
        setState(MenuState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onPreOrderTimeRequested() {
        setState(MenuState.SELECTING_PRE_ORDER_TIME);
    }

    @Override
    public void onOrderAccepted(Crew crew) {
        // Needs a crew and a listener: a new uuid and the crew go on the order, the menu returns
        // to the main screen and the host retries creation.
        if (crew != null && listener != null) {
            OrderManager.getInstance().resetUuid();
            OrderManager.getInstance().getOrderInfo().setCrew(crew);
            setState(MenuState.NOTHING_SELECTED);
            listener.onRetryCreateOrder();
        }
    }

    public void showJaldaTo() {
        // Only with the feature enabled and when not already on that screen.
        if (Settings2.getInstance().isJaldaToEnabled()) {
            if (displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refreshState();
            }
        }
    }

    @Override
    public void onFamilyOpen() {
        // Logged only when a listener opened the family screen.
        if (listener != null) {
            listener.openFamily();
            Bundle bundle = new Bundle();
            AddressSource.getInstance().logEvent("on_family_open", bundle);
        }
    }

    @Override
    public void refreshViews() {
        // Refreshes only the views that exist.
        if (preOrderView != null) {
            preOrderView.refresh();
        }
        if (addressSelectionView != null) addressSelectionView.refreshDeparture();

        if (expandableButtonsView != null) {
            expandableButtonsView.refresh();
        }
    }

    @Override
    public void openFavorites() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void refreshRequirements2() {
        // Acts only when a pre-order is required.
        if (OrderManager.getInstance().isPreOrderRequired()) {
            if (pagerView != null) {
                pagerView.updatePages();
            }

            if (preOrderView != null) {
                preOrderView.refresh();
            }
        }
    }

    @Override
    public void onRequirementsChanged() {
        // Changed requirements make the host ask for the route again.
        if (listener != null) {
            listener.onRouteUpdated();
        }
    }

    // Marks a drag started, so collapseMenu and expandMenu act, and paints the background white.
    // At BOTTOM, MAIN or NONE the combo view switches to departure; at other positions it keeps
    // its type.
    @Override
    public void onMenuOpened() {
        dragStarted = true;
        setWhiteBackground();
        if (dragAnimator.getPositionState() == BaseDragAnimator.Position.BOTTOM_POSITION) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        } else if (dragAnimator.getPositionState() == BaseDragAnimator.Position.MAIN_POSITION) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        } else if (dragAnimator.getPositionState() == BaseDragAnimator.Position.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void togglePreOrder() {

        // Despite the name, toggles the requirements page, and only when a pre-order is required
        // and a pager exists; opening runs no refresh, closing does.
        if (OrderManager.getInstance().isPreOrderRequired() && pagerView != null) {
            if (displayingType != MenuDisplayingType.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPageIndex);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refreshState();
            }
        }
    }

    public boolean isAddingEntrance() {
        return displayingType == MenuDisplayingType.ADDING_ENTRANCE;
    }

    @Override
    public void refreshBonus() {
        expandableButtonsView.refreshBonus();
    }

    public void setFooterState(boolean state) {
        if (expandableButtonsView != null) {
            // The state is stored only when the buttons view exists; returns from the auction
            // screen restore it.
            auctionEnabled = state;
            expandableButtonsView.setFooterState(state);
        }
    }

    @Override
    public void onInvoiceRequested() {
        // The invoice screen opens only when the listener reports that the client has an e-mail.
        if (listener != null && listener.checkClientEmail()) {
            setDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            refreshState();
        }
    }

    @Override
    public void onClose() {
        // Closing opens the arrival suggestions and asks the host to hide the keyboard.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshState();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onKeyboardHideRequested();
        }
    }

    // Finishes a drag started in onMenuOpened by bringing the sheet back to the main screen:
    // pending address input finishes without events, stop changes are saved, and the top container
    // and tabs go. Logged-in users then get the bus layout; otherwise the main screen is rebuilt
    // with fades, the additional group and separator are restored from previousDisplayingType2,
    // the buttons are attached and the animator is marked at MAIN_POSITION.
    @Override
    public void expandMenu() {
        if (dragStarted) {
            dragStarted = false;

            PropertyAnimation.cancel(bottomViewContainer);
            PropertyAnimation.cancel(expandableButtonsView);

            boolean isPreheating = OrderManager.getInstance().isPreScreenEnabled();
            boolean isPreOrder = OrderManager.getInstance().isPreOrderRequired();
            boolean isUserLogin = UserSession.getInstance().isLoggedIn();

            if (comboAddressesView != null) {
                // Finish events are turned off around finishView and back on after, so finishing
                // here reports nothing.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.finishView();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (offerView != null) {
                offerView.setCanSendFinishViewEvent(false);
                offerView.finishView();
                offerView.setCanSendFinishViewEvent(true);
            }

            // Pending stop changes are saved.
            if (OrderManager.getInstance().hasPendingChanges()) {
                OrderManager.getInstance().saveStopAddresses();
            }

            if (isPreheating) {
                expandableButtonsView.setCompactMode(false);
            }

            PropertyAnimation.cancel(mainContainer);
            PropertyAnimation.cancel(crewTypesContainer);
            PropertyAnimation.cancel(bottomViewContainer);

            crewTypesView.resetScroll();
            // Crew types reload 250 ms later, after the scroll reset.
            crewTypesView.postDelayed(this::refreshCrewTypes, 250);

            topContainer.removeAllViews();
            topContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);

            // A logged-in user gets the bus layout and skips the rest.
            if (isUserLogin) {
                showBusSelectedLayout();
                return;
            }

            // The rest rebuilds the main screen with 150 ms fades.
            resetToNothingSelected();
            setWhiteBackground();

            if (bottomViewContainer.getVisibility() != View.VISIBLE) {
                bottomViewContainer.setVisibility(View.VISIBLE);
            }

            addressSelectionView.animate().alpha(1.0f).setDuration(150).start();
            expandableButtonsView.animate().alpha(1.0f).setDuration(150).start();
            topContainer.animate().alpha(0.0f).setDuration(150).start();

            if (serviceConfig.isCrewTypesEnabled()) {
                crewTypesView.animate().alpha(1.0f).setDuration(150).start();
                // The larger of measured and original height, as in showBusSelectedLayout.
                final int height = Math.max(AnimationTypes.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
                AnimationTypes.animateHeight(crewTypesView, height);
            }

            if (isPreheating && serviceConfig.isAdditionalGroupEnabled()) {
                MenuDisplayingType savedType = previousDisplayingType2;
                // After crew type, address, code, bonus, entrance, comment or phone screens the
                // additional group is made visible before it fades in; after others it only fades.
                if (savedType == MenuDisplayingType.SELECTING_CREW_TYPE ||
                        savedType == MenuDisplayingType.EDITING_ALL_ADDRESS ||
                        savedType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                        savedType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                        savedType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS ||
                        savedType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS ||
                        savedType == MenuDisplayingType.BONUS_SELECT ||
                        savedType == MenuDisplayingType.CODE_INPUT ||
                        savedType == MenuDisplayingType.ADDING_ENTRANCE ||
                        savedType == MenuDisplayingType.ADDING_COMMENT ||
                        savedType == MenuDisplayingType.ADDING_PHONE) {
                    expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
                expandableButtonsView.getAdditionalGroup().animate().alpha(1.0f).setDuration(150).start();
                final int width = AnimationTypes.measureHeight(expandableButtonsView.getAdditionalGroup());
                AnimationTypes.animateHeight(expandableButtonsView.getAdditionalGroup(), width);
                expandableButtonsView.getBottomSeparator().setTag(null);
                expandableButtonsView.setCompactMode(false);
            }

            if (isPreOrder) {
                MenuDisplayingType savedType = previousDisplayingType2;
                // Returning from the options pages, crew type or the invoice restores the
                // separator at the screen corner radius.
                if (savedType == MenuDisplayingType.SELECTING_REQUIREMENTS ||
                        savedType == MenuDisplayingType.SELECTING_CREW_TYPE ||
                        savedType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS ||
                        savedType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME ||
                        savedType == MenuDisplayingType.INVOICE_AMOUNT) {
                    expandableButtonsView.getBottomSeparator().setAlpha(1.0f);
                    expandableButtonsView.getBottomSeparator().setVisibility(View.VISIBLE);

                    final int height = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    AnimationTypes.animateHeight(expandableButtonsView.getBottomSeparator(), height);

                    if (previousDisplayingType2 == MenuDisplayingType.INVOICE_AMOUNT) {
                        PropertyAnimation.cancel(preOrderView);
                    }
                }
            }

            if (serviceConfig.isCrewTypesEnabled() && !hasChildView(R.id.crew_types_view_container, crewTypesView)) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }

            if (!serviceConfig.isCrewTypesEnabled() && isPreOrder) {
                crewTypesContainer.removeAllViews();
            }

            if (!hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
            }

            bottomContainer.setVisibility(VISIBLE);
            crewTypesView.setVisibility(VISIBLE);
            expandableButtonsView.setVisibility(VISIBLE);

            // The animator is marked at MAIN_POSITION before the address view is shown.
            dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);

            expandableButtonsView.restoreState();
            expandableButtonsView.refresh();

            if (dragAnimator.getPositionState() == BaseDragAnimator.Position.MAIN_POSITION) {
                showMainView(addressSelectionView);
            }

            // The sheet is draggable again and the config is told the current type.
            setMainContainerDraggingState(true);
            serviceConfig.onDisplayingTypeChanged(displayingType);

            if (listener != null) {
                listener.hideGeocodingFinishButton();
                listener.updateShowCrewsButton();
            }

            additionalGroupForced = false;
            bottomSeparatorForced = false;
        }
        animationRunning = false;
    }

    // Central state change; null is ignored. For address entry the saved-address provider learns
    // which end is edited; the address view and buttons follow the type, the top container gets
    // the matching tap handler, and the listener hears the change. It starts no transition, so
    // callers run updateView or refreshState.
    public void setDisplayingType(MenuDisplayingType type) {
        if (type != null) {
            // Both previous fields get the old type, even when it equals the new one; for example
            // NOTHING_SELECTED to ADDING_COMMENT leaves both at NOTHING_SELECTED.
            previousDisplayingType = previousDisplayingType2 = displayingType;
            displayingType = type;

            if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                SavedAddressesProvider.getInstance().setCurrentType(SavedAddressType.ARRIVAL);
            } else if (displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.getInstance().setCurrentType(SavedAddressType.DEPARTURE);
            }

            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);

            if (topContainer != null) {
                // Each change replaces the top container's handler; choosing it may close address
                // editing (getClickListenerFor).
                topContainer.setOnClickListener(getClickListenerFor(displayingType));
            }

            if (listener != null) {
                listener.onDisplayingTypeChanged(type);
            }
        }
    }

    @Override
    public void onCrewTypesChanged() {
        // Changed crew types make the host ask for the route again.
        if (listener != null) {
            listener.onRouteUpdated();
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void showHint(SpecialTransportHint hint) {
        // Only the available-transport hint is shown, as a host message.
        if (listener != null && hint == SpecialTransportHint.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            listener.showMessage(getContext().getString(R.string.special_transport_select_available_hint));
        }
    }

    @Override
    public void onTrackSelected() {

    }

    @Override
    public void enablePagerScroll() {
        // Lets the pager be swiped between pages.
        pagerView.setScrollable(true);

    }

    // The sheet is draggable while the main container may intercept its children's touches.
    @Override
    public void setMainContainerDraggingState(boolean state) {
        mainContainer.setInterceptable(state);
    }

    // Read by the first global layout only.
    public void setNeedToMeasureView(boolean state) {
        needToMeasureView = state;
    }

    @Override
    public void setPagerState(boolean state) {
        pagerView.setScrollable(state);

    }

    public void setPagerVisibility(int visibility) {
        // Ignored before the tab layout is found.
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setScreenHeight(int height) {
        // Forwarded to the combo view.
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(height);
        }
    }

    // Pages are rebuilt and reset to the default; a required pre-order reopens requirements; the
    // host refreshes the menu.
    @Override
    public void onPhoneDialogClosed() {
        if (pagerView != null) {
            pagerView.updatePages();
            pagerView.refresh();
            pagerView.setSelectedPage(pagerView.getPagerAdapter().defaultPage);
        }

        if (OrderManager.getInstance().isPreOrderRequired()) {
            showRequirementsSelection();

            if (preOrderView != null) {
                preOrderView.refresh();
            }
        }
        if (listener != null) {
            listener.refreshMenu();
        }

    }

    // An empty number clears the stored number. A number AppConfig rejects shows a non-cancelable
    // dialog and stays on the phone view: its positive button closes the view, and its cancel also
    // clears the number. Otherwise the number is stored. Both stored cases open requirements.
    @Override
    public void onPhoneConfirmed() {
        String phone = phoneToDialView.getPhoneNumber();

        if (TextUtils.isEmpty(phone)) {
            OrderManager.getInstance().setPhoneToDial(null);
        } else if (!AppConfig.getInstance().canDial(phone)) {
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
                new AlertDialogs.AlertDialogBuilder(appCompatActivity)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.phone_to_dial_dialog_error)
                        .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::dismissPhoneToDial)
                        .setNegativeButton(R.string.app_cancel, this::onPhoneErrorCancelled)
                        .setCancelable(false)
                        .show(AlertDialogs.AlertDialogBuilder.defaultTag());
            }
            return;
        } else {
            OrderManager.getInstance().setPhoneToDial(phone);
        }

        setState(MenuState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onAuctionSelected() {
        // Only when the selected crew type is an auction.
        if (OrderManager.getInstance().isAuction(UserSession.getInstance().getSelectedCrewType())) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.AUCTION);
            setDisplayingType(MenuDisplayingType.AUCTION);
            refreshState();
        }
    }

    public void applyPaymentChange() {
        // Ignored without the controls view.
        if (controlsView != null) {
            controlsView.applyChanges();
        }
    }

    // The footer is enabled while distance remains; for example 0.0 disables it. Ignored while the
    // buttons view is detached.
    @Override
    public void onFooterProgressChanged(double distanceLeft) {
        if (expandableButtonsView != null && expandableButtonsView.isAttachedToWindow()) {
            expandableButtonsView.setFooterButtonState(distanceLeft > 0.0d);
        }
    }

    @Override
    public void onReturnToTrack() {
        // The combo view is told to return to the track.
        dragHandled = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onPhoneViewClosed() {
        // The mode select view updates after the phone view closes.
        if (modeSelectView != null) {
            modeSelectView.update();
        }
    }

    public void updateFooter() {
        expandableButtonsView.updateFooter();

    }

    @Override
    public void onEditAllAddress() {
        // Full address editing through refreshState.
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        refreshState();
    }

    public void scrollDetailsToStart() {
        // Ignored without a pager.
        if (pagerView != null) {
            pagerView.scrollToStart();
        }
    }

    @Override
    public void onTariffChanged(City city) {

    }

    public void onMapReady() {

    }

    // From MainActivityMenuView.java

    /**
     * Order matters here. tabLayout is looked up before the pagers that take it as indicator.
     * pagerView, preOrderView, expandableButtonsView and crewTypesView are all created before
     * setupDataBinding and initListeners, which pass them on. dragAnimator exists before anything
     * moves the menu.
     */
    private void initViews() {
        Context context = getContext();
        // Inflates the layout into this view; every findViewById below depends on it.
        android.view.LayoutInflater.from(context)
                .inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.prepare();
        preScreenView.setListener(this);
        // The pre-screen's destination mode is fixed from settings here.
        updatePreScreenDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        contentView = findViewById(R.id.draggable_container_anchor);

        allMenuContainer = findViewById(R.id.all_menu_container);

        mainContainer = findViewById(R.id.main_view_container);
        // The sheet starts draggable.
        mainContainer.setInterceptable(true);

        // bottomViewContainer and buttonsContainer are the same container.
        bottomViewContainer = buttonsContainer = findViewById(R.id.bottom_view_container);
        topContainer = findViewById(R.id.top_view_container);
        // The top container starts hidden; transitions show it.
        topContainer.setVisibility(View.GONE);
        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setExpanded(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        offerView = new OfferView(context);
        offerView.setListener(this);
        addressSelectionView = new AddressSelectionView(context);
        addressSelectionView.setListener(this);

        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        crewTypesView = new CrewTypeSelectView(context);
        crewTypesView.setListener(this);
        // Selectable until a choice disables it for a moment (CrewTypeSelectView).
        crewTypesView.setSelectable(true);
        crewTypesView.updateView();
        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        // The detail pager and the crew type menu use tabLayout as their indicator, so it is found
        // before them.
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.updateView();
        superGroupView = new CrewGroupTypeView(context);
        superGroupView.setListener(this);

        modeSelectView = new ModeSelectView(context);
        modeSelectView.setListener(this);

        initRequirementsView();
        initPreOrderView();

        expandableButtonsView = new ExpandableButtonsView(context);
        expandableButtonsView.setListener(this);

        controlsView = new MenuControlsView(context);
        controlsView.setListener(this);

        jaldaToView = new JaldaToView(context);
        jaldaToView.setListener(this);

        jaldaToMenuView = new JaldaToMenuView(context);
        jaldaToMenuView.setListener(this);

        ratingView = new RatingView(context);
        ratingView.setListener(this);

        favoriteAddressesView = new FavoriteAddressesView(context);
        favoriteAddressesView.setListener(this);

        crewTypeMenuView = new CrewTypeMenuView(context);
        crewTypeMenuView.setListener(this);

        crewTypeMenuView.setIndicator(tabLayout);
        crewTypeMenuView.updateView();

        workTimeView = new MenuFooterView(context);
        workTimeView.setListener(this);

        bannerView = new SelectRequirementsView(context);
        bannerView.setListener(this);

        commentView = new MenuCommentView(context);
        commentView.setListener(this);
        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.Mode.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);
        codeInputView = new CodeInputView(context);
        codeInputView.setListener(this);
        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        invoiceView = new InvoiceView(context);
        invoiceView.setListener(this);
        invoiceView.setDisplayMode(InvoiceView.DisplayMode.MAIN_SCREEN);

        editView = new EditView(context);
        editView.setListener(this);
        editView.setDisplayMode(EditView.DisplayMode.MAIN_SCREEN);

        // The animator and the detector exist before the touch listeners below are attached.
        initDragAnimator();
        initSlideMenu();

        setupDataBinding();

        postMeasurements();

        // Touch listeners come last among the view setup, once all their targets exist.
        attachMainContainerListener();

        attachTouchLayerListener();

        initListeners();

        // The end-action helpers are created last; the first transition runs later, from
        // rebuildMenu.
        createPresenters();
    }

    private void initListeners() {
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainMenuView2.this.allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // serviceConfig is assigned below, yet it is set by the time this runs. The layout
                // callback fires on a later pass, not during this method.
                MainMenuView2.this.serviceConfig.measure(MainMenuView2.this.allMenuContainer);
                // The host asked for the menu to be measured: the drag animator learns its heights.
                if (needToMeasureView) onLayoutReady(allMenuContainer.getHeight());
            }
        });
        // serviceConfig takes the buttons, pre-order and crew types views built earlier.
        serviceConfig = new ServiceConfig(allMenuContainer, expandableButtonsView, preOrderView, crewTypesView);
        animationPlayer = new AnimationQueueRunner();
        screenTransitions = new ScreenTransitions();
        jaldaToController = new JaldaToController();
    }

    private void setupDataBinding() {
        // Must run after initRequirementsView and initPreOrderView, because it subscribes with
        // pagerView, expandableButtonsView, crewTypesView and preOrderView.
        RxSubscriptions subscriptions = new RxSubscriptions(disposables);
        subscriptions.subscribeLocationState(pagerView);
        subscriptions.subscribeCrewState(pagerView);
        subscriptions.subscribeBonusState(pagerView);
        subscriptions.subscribeResetOnComplete(pagerView, expandableButtonsView, crewTypesView, preOrderView);
    }

    // Creates the end-action helpers that the transitions pass to animationPlayer.
    private void createPresenters() {
        screenTransitionActions = new ScreenTransitionActions();
        crewTypesTransitionActions = new CrewTypesTransitionActions();
        containerTransitionActions = new ContainerTransitionActions();
    }

    // The animator gets this view as its callback target.
    private void initDragAnimator() {
        dragAnimator = new MainMenuDragAnimator(this);
    }

    private void initSlideMenu() {
        // The detector only records the direction; the touch handlers read it.
        swipeDetector = new SwipeDetector(getContext()) {
            @Override
            public void onSwipe(SwipeDetector.SwipeDirection direction) {
                MainMenuView2.this.swipeDirection = direction;
            }
        };
    }

    /**
     * CAN_USE_DESTINATION requires both: a destination allowed for the selected crew type (no
     * selected crew type allows one) and no special transport mode.
     */
    private void updatePreScreenDisplayType() {
        MenuPreScreenView.DisplayType preScreenType;
        if (Settings2.getInstance().isArrivalAddressAllowed() && !Settings2.getInstance().isJaldaToMode()) {
            preScreenType = MenuPreScreenView.DisplayType.CAN_USE_DESTINATION;
        } else {
            preScreenType = MenuPreScreenView.DisplayType.NOT_USE_DESTINATION;
        }
        preScreenView.setDisplayType(preScreenType);
    }

    // Maps menu types to button types, mostly one to one, with the special transport cases
    // renamed; any type not listed, such as PRE_SCREEN, NOTHING_SELECTED or OFFER, gets
    // NOTHING_SELECTED. Null is ignored.
    private void setTabsAndButtonDisplayingType(MenuDisplayingType type) {
        if (type != null) {
            ButtonsDisplayingType buttonsType;
            switch (type) {
                case SELECTING_REQUIREMENTS:
                    buttonsType = ButtonsDisplayingType.SELECTING_REQUIREMENTS;
                    break;
                case SELECTING_CREW_TYPE:
                    buttonsType = ButtonsDisplayingType.SELECTING_CREW_TYPE;
                    break;
                case SELECTING_PAYMENT_OPTIONS:
                    buttonsType = ButtonsDisplayingType.SELECTING_PAYMENT_OPTIONS;
                    break;
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                    buttonsType = ButtonsDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
                    break;
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                    buttonsType = ButtonsDisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                    break;
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    buttonsType = ButtonsDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                    break;
                case ADDING_SPECIAL_TRANSPORT:
                    buttonsType = ButtonsDisplayingType.ADDING_SPECIAL_TRANSPORT;
                    break;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    buttonsType = ButtonsDisplayingType.SELECTING_WORK_TYPE;
                    break;
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    buttonsType = ButtonsDisplayingType.SELECTING_WORK_ATTRS;
                    break;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                    buttonsType = ButtonsDisplayingType.SELECTING_WORK_TIME;
                    break;
                case SELECTING_PRE_ORDER_TIME:
                    buttonsType = ButtonsDisplayingType.SELECTING_PRE_ORDER_TIME;
                    break;
                case ADDING_COMMENT:
                    buttonsType = ButtonsDisplayingType.ADDING_COMMENT;
                    break;
                case ADDING_PHONE:
                    buttonsType = ButtonsDisplayingType.ADDING_PHONE;
                    break;
                case EDITING_ALL_ADDRESS:
                    buttonsType = ButtonsDisplayingType.EDITING_ALL_ADDRESS;
                    break;
                case PARTNER:
                    buttonsType = ButtonsDisplayingType.PARTNER;
                    break;
                case SELECTING_CREW:
                    buttonsType = ButtonsDisplayingType.SELECTING_CREW;
                    break;
                case CODE_INPUT:
                    buttonsType = ButtonsDisplayingType.CODE_INPUT;
                    break;
                case BONUS_SELECT:
                    buttonsType = ButtonsDisplayingType.BONUS_SELECT;
                    break;
                case ADDING_ENTRANCE:
                    buttonsType = ButtonsDisplayingType.ADDING_ENTRANCE;
                    break;
                case BUS_SELECTED:
                    buttonsType = ButtonsDisplayingType.BUS_SELECTED;
                    break;
                case INVOICE_AMOUNT:
                    buttonsType = ButtonsDisplayingType.INVOICE_AMOUNT;
                    break;
                case AUCTION:
                    buttonsType = ButtonsDisplayingType.AUCTION;
                    break;
                default:
                    buttonsType = ButtonsDisplayingType.NOTHING_SELECTED;
                    break;
            }
            expandableButtonsView.setDisplayingType(buttonsType);
        }
    }

    /**
     * A null type, and any type not listed here, leaves addressSelectionView's address type unchanged. The
     * "from suggested" variants map to the same address type as the plain ones.
     */
    private void setSelectedAddressType(MenuDisplayingType type) {
        if (type != null) {
            switch (type) {
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_ARRIVAL_ADDRESS:
                    addressSelectionView.setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
                    break;
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_ADDRESS:
                // The main screen also puts the address view on departure.
                case NOTHING_SELECTED:
                    addressSelectionView.setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS);
                    break;
                default:
                    break;
            }
        }
    }

    // Sets mainContainer's layout height to calculateMenuHeight; true leaves out the bottom view,
    // as the track list needs.
    private void setMainContainerTargetHeight(boolean z) {
        int targetHeight = calculateMenuHeight(z);
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        layoutParams.height = targetHeight;
        mainContainer.setLayoutParams(layoutParams);
        mainContainer.requestLayout();
    }

    // Makes a new view on each call; onCrewTypeChanged calls it again, replacing the field.
    private void initPreOrderView() {
        preOrderView = new PreOrderView(getContext());
        preOrderView.setListener(this);
    }

    // Makes a new pager, not swipeable, with this view as its listener and as its three page
    // listeners.
    private void initRequirementsView() {
        pagerView = new OrderPagerView(getContext());
        pagerView.setListener(this);
        pagerView.setPageListeners(this, this, this);
        pagerView.setScrollable(false);
        pagerView.updateView();
    }

    // Refreshes every existing child; the track list only while shown and the pre-screen only on
    // its screen. The combo view is also collapsed each time.
    private void refreshAllViews() {
        if (addressSelectionView != null) {
            addressSelectionView.refreshState();
        }
        if (expandableButtonsView != null) {
            expandableButtonsView.updateView();
        }
        if (crewTypesView != null) {
            crewTypesView.refreshState();
        }
        if (pagerView != null) {
            pagerView.updateView();
        }
        if (preOrderView != null) {
            preOrderView.updateView();
        }
        if (trackListView != null && trackListView.isShown()) {
            trackListView.updateView();
        }
        if (comboAddressesView != null) {
            comboAddressesView.updateView();
            comboAddressesView.setExpanded(false);
        }
        if (preScreenView != null && displayingType == MenuDisplayingType.PRE_SCREEN) {
            preScreenView.updateView();
        }
        if (offerView != null) {
            offerView.onLayoutReset();
        }
        if (superGroupView != null && UserSession.getInstance().isCrewGroupEnabled()) {
            superGroupView.updateView();
        }
    }

    // End of the expand from applyPendingLayout: full address editing at TOP with animation off
    // and crew types and buttons removed; updateView then runs the transition with the flag off.
    private void showEditingAllAddress() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);
        stopActiveAnimations();
        if (hasChildView(R.id.crew_types_view_container, crewTypesView)) {
            clearContainer(R.id.crew_types_view_container);
        }
        if (hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
            clearContainer(R.id.bottom_view_container);
        }
        dragAnimator.moveToPosition(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        updateView();
        if (listener != null) {
            listener.hidePin();
        }
    }

    // Back at MAIN; the combo view takes focus again only while attached, and the host hides the
    // pin.
    public void restoreMainPosition() {
        dragAnimator.moveToPosition(BaseDragAnimator.Position.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        if (listener != null) {
            listener.hidePin();
        }
        movedToTop = false;
    }

    // Needs both the pre-screen feature and its displaying type.
    public boolean isPreScreenMode() {
        return OrderManager.getInstance().isPreScreenEnabled()
                && displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    // From MainMenuView.java

    public void setState(MenuState newState) {
        // Every state turns animation on first; some cases turn it off again.
        setNeedToUseAnimation(true);
        switch (newState) {
            case NOTHING_SELECTED:
                // The main screen, payment, requirements and pre-order time return after their own
                // updateView; the rest break to the shared one below.
                resetToNothingSelected();
                updateView();
                return;

            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                updateView();
                // Tab 1 is payment on the pre-order view; requirements use 0 and pre-order time 2.
                preOrderView.setSelectedTab(1);
                logPaymentOptionsOpen();
                return;

            case SELECTING_REQUIREMENTS:
                // The keyboard closes before the requirements page.
                hideKeyboard(this);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPageIndex);
                updateView();
                preOrderView.setSelectedTab(0);
                return;

            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;

            case SELECTING_CREW_TYPE:
                setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
                break;

            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(MenuDisplayingType.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                break;

            case SELECTING_SPECIAL_TRANSPORT_REQUEST: {
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // No animation when coming back from one of the special transport sub-screens
                MenuDisplayingType lastType = previousDisplayingType2;
                // Back from a special transport sub-screen there is no animation.
                if (lastType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        && lastType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        && lastType != MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT) {
                    setNeedToUseAnimation(true);
                } else {
                    setNeedToUseAnimation(false);
                }
                break;
            }

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                break;

            case SELECTING_WORK_TYPE:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                break;

            case SELECTING_WORK_ATTRS:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                break;

            case SELECTING_WORK_TIME:
                setDisplayingType(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                break;

            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
                pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPageIndex);

                updateView();
                preOrderView.setSelectedTab(2);
                return;

            case PARTNER:
                setDisplayingType(MenuDisplayingType.PARTNER);
                break;

            case FRAME_PARTNER:
                setDisplayingType(MenuDisplayingType.FRAME_PARTNER);
                break;

            case BECOME_DRIVER:
                setDisplayingType(MenuDisplayingType.BECOME_DRIVER);
                break;

            case OFFER:
                setDisplayingType(MenuDisplayingType.OFFER);
                break;

            case CODE_INPUT:
            // Code input and bonus both land on payment options.
            case BONUS_SELECT:
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                break;

            case ADDING_PHONE:
                setDisplayingType(MenuDisplayingType.ADDING_PHONE);
                break;

            case BUS_SELECTED:
                setDisplayingType(MenuDisplayingType.BUS_SELECTED);
                break;

            // An unlisted state leaves only the animation flag set.
            default:
                return;
        }
        updateView();
    }

    // The menu's first show has nothing to animate from.
    @Override
    protected void onViewReady() {
        rebuildMenu();
    }

    // From MainMenuView.java: the menu the screen starts with, laid out without animation.
    public void rebuildMenu() {
        // No session yet: nothing is built.
        if (session.SessionManager.getInstance().getSessionId() == null) {
            return;
        }
        if (crewTypesView != null) {
            crewTypesView.updateView();
            // Tags are cleared so the heights are taken afresh.
            crewTypesView.setTag(null);
        }
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.reset();
            crewGroupDetailPager.updateView();
        }
        if (expandableButtonsView != null) {
            AnimationTypes.clearAnimation(expandableButtonsView);
            expandableButtonsView.setTag(null);
        }
        if (comboAddressesView != null) {
            comboAddressesView.setExpanded(false);
        }
        // The first screen is the pre-screen when that feature is on, otherwise the main screen.
        setDisplayingType(OrderManager.getInstance().isPreScreenEnabled()
                ? MenuDisplayingType.PRE_SCREEN
                : MenuDisplayingType.NOTHING_SELECTED);
        showCrewTypesView();
        showBottomView();
        // Animation is off, so updateView's transition shows the first screen at once.
        setNeedToUseAnimation(false);
        resetMeasurements();
        updateView();
    }

    public void refreshCrewTypes() {
        // The host reloads crews before the list refreshes.
        if (listener != null) {
            listener.onCrewsUpdateRequested();
        }
        if (crewTypesView != null) {
            crewTypesView.refreshList();
        }
    }

    public void showRequirementsSelection() {
        // Goes through setState, which closes the keyboard.
        setState(MenuState.SELECTING_REQUIREMENTS);
    }

    // Sums the four views' heights as AnimationTypes reports them; a missing view adds 0. Example:
    // 400 + 300 + 200 + 0 = 900.
    public int getMenuHeight() {
        int menuHeight = 0;
        if (addressSelectionView != null) {
            menuHeight += AnimationTypes.getViewHeight(addressSelectionView);
        }
        if (expandableButtonsView != null) {
            menuHeight += AnimationTypes.getViewHeight(expandableButtonsView);
        }
        if (crewTypesView != null) {
            menuHeight += AnimationTypes.getViewHeight(crewTypesView);
        }
        if (bottomContainer != null) {
            menuHeight += AnimationTypes.getViewHeight(bottomContainer);
        }

        return menuHeight;
    }

    public MenuDisplayingType getDisplayingType() {
        return displayingType;
    }

    // Emits heights, not types; as a BehaviorSubject it hands a late subscriber the last height.
    public io.reactivex.subjects.BehaviorSubject<Integer> getHeightMeasureSubject() {
        return displayingTypeSubject;
    }

    // The same sum from the views' last measured sizes.
    public int getChildViewsHeight() {
        int height = 0;
        if (addressSelectionView != null) {
            height += addressSelectionView.getMeasuredHeight();
        }
        if (expandableButtonsView != null) {
            height += expandableButtonsView.getMeasuredHeight();
        }
        if (crewTypesView != null) {
            height += crewTypesView.getMeasuredHeight();
        }
        if (bottomContainer != null) {
            height += bottomContainer.getMeasuredHeight();
        }

        return height;
    }

    // 0 without the crew types view.
    public int getCrewTypeViewHeight() {
        int crewTypeViewHeight = 0;
        if (crewTypesView != null) {
            crewTypeViewHeight = crewTypesView.getViewOriginalHeight();
        }
        return crewTypeViewHeight;
    }

    public double getInvoiceRequestValue() {
        // 0.0 without the invoice view.
        return invoiceView != null ? invoiceView.getValue() : 0.0;
    }

    public View getMenuTabsAndButtonView() {
        return expandableButtonsView;
    }

    // Same view as getMenuTabsAndButtonView, with its own type.
    public ExpandableButtonsView getTabsAndButtonView() {
        return expandableButtonsView;
    }

    public CrewType getSingleHiddenCrewType() {
        // Answered by serviceConfig.
        return serviceConfig.getSingleHiddenCrewType();
    }

    // Moved from MainMenuView2.5.java; its class comment:

    public boolean isInfoPanelVisible() {
        // False before the buttons view exists.
        if (expandableButtonsView != null) {
            return expandableButtonsView.isExpanded();
        }
        return false;
    }

    public void resetPager() {
        pagerView.refresh();
    }

    @Override
    public void updatePrice() {
        // The invoice view's request: its amount is asked as an invoice, when both the listener and
        // the invoice view exist; otherwise the call does nothing.
        if (listener != null && invoiceView != null) {
            listener.onInvoiceRequested(invoiceView.getValue());
        }
    }

    // Moved from MainMenuView.java
    public void showCrewSelection() {
        // Crew selection through refreshState.
        setDisplayingType(MenuDisplayingType.SELECTING_CREW);
        refreshState();
    }

    // Moved from MainActivityMenuView.java
    public void moveToBottom() {
        // The combo view loses focus before the sheet moves to BOTTOM.
        comboAddressesView.setFocusable(false);
        dragAnimator.moveToPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
    }

    // Returns the menu to a fresh order: the provider's crew type picks the bus or the main state,
    // the pages, addresses and map buttons reset, the main state is set, and in special transport
    // mode the list reloads. A null crew type skips the first choice.
    public void onOrderReset() {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();

        if (crewType != null) {
            if (crewType.isBus()) {
                if (expandableButtonsView != null) {
                    expandableButtonsView.setDisplayingType(ButtonsDisplayingType.BUS_SELECTED);
                }
                setDisplayingType(MenuDisplayingType.BUS_SELECTED);
            }
            else {
                if (expandableButtonsView != null) {
                    expandableButtonsView.setDisplayingType(ButtonsDisplayingType.NOTHING_SELECTED);
                }

                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            }
        }

        // The detail pager resets only while attached.
        if (crewGroupDetailPager != null && crewGroupDetailPager.isAttachedToWindow()) {
            crewGroupDetailPager.resetPages();
        }

        if (addressSelectionView != null) {
            addressSelectionView.resetAddresses();
        }

        if (listener != null) {
            listener.restoreMapButtons();
        }

        resetToNothingSelected();

        if (JaldaToProvider.getInstance().isJaldaToMode()) {
            jaldaToMenuView.reload();
        }

        // Refreshes the existing pagerView after every reset.
        pagerView.updateView();
        setNeedToUseAnimation(true);

        // Non-interactive screens hide both the first child and the sheet container but keep their
        // space (INVISIBLE).
        bottomContainer.getChildAt(0).setVisibility(isDisplayingInteractive() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(!isDisplayingInteractive() ? View.INVISIBLE : View.VISIBLE);
    }

    public boolean isDragStarted() {
        // True between onMenuOpened and the next collapse, expand or updateView.
        return dragStarted;
    }

    public boolean isIdleState() {
        // The main screen and the pre-screen count as idle.
        return displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    public boolean isCrewsShown() {
        return displayingType == MenuDisplayingType.SELECTING_CREW;
    }

    public boolean isMenuCollapsed() {
        // Collapsed means the animator's position is BOTTOM.
        return dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION;
    }

    /** Loading ends with the address found: the pickup row shows it. */
    public void setLocationLoading(boolean loading) {
        if (addressSelectionView != null) {
            addressSelectionView.setLoading(loading);
            // The pickup row refreshes only when loading ends.
            if (!loading) addressSelectionView.refreshDeparture();
        }
    }

    /** Puts a searched place in the address being selected. */
    public void showAddressSearchResult(SearchPlace place) {
        RideStatus address = new RideStatus(place, "search");
        // Departure goes straight to the order; any other type, none included, goes to the arrival
        // draft.
        if (SavedAddressesProvider.getInstance().getSelectedAddressType() == SavedAddressType.DEPARTURE) {
            OrderManager.getInstance().setDepartureAddress(address);
        } else {
            OrderManager.getInstance().setArrivalAddressDraft(address);
        }
        refreshState();
    }

    /** Drops the menu's subscriptions when the screen is destroyed. */
    public void release() {
        // Ends every Rx subscription in the shared container and the crew types view's own.
        disposables.clear();
        if (crewTypesView != null) crewTypesView.clearSubscriptions();
    }


    // Keeps the pager and bottom views in step with data sources. Every subscription joins the
    // shared CompositeDisposable, so release ends them; each observes on the main thread and logs
    // an error, which also ends that subscription.
    private static class RxSubscriptions {
        final io.reactivex.disposables.CompositeDisposable disposables;

        /**
         * Uses the menu's container rather than owning one.
         */
        public RxSubscriptions(final io.reactivex.disposables.CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        /**
         * Only true values from the cards subject refresh the pager; a null pager is skipped.
         */
        private void subscribeBonusState(final OrderPagerView pagerView) {
            // The payment page follows the cards as they reload.
            final io.reactivex.disposables.Disposable disposable = PaymentManager.getInstance()
                    .getCardsSubject()
                    .filter(isActive -> isActive)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(isActive -> {
                        if (pagerView != null) {
                            pagerView.refresh();
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        /**
         * Only true flags refresh the pager.
         */
        private void subscribeCrewState(final OrderPagerView pagerView) {
            // The crews depend on the departure: each new departure refreshes the pager.
            final io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                    .getFlagSubject()
                    .filter(isCrewStateFree -> isCrewStateFree)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(isCrewStateFree -> {
                        if (pagerView != null) {
                            pagerView.refresh();
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        /**
         * Refreshes the pager for each GPS update that GpsConverter.convert accepts.
         */
        private void subscribeLocationState(final OrderPagerView pagerView) {
            final io.reactivex.disposables.Disposable disposable = GpsProvider.getInstance().observeData()
                    .filter(GpsConverter::convert)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(gpsData -> {
                        if (pagerView != null) {
                            pagerView.refresh();
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        private void subscribeResetOnComplete(final OrderPagerView pagerView,
                                              final ExpandableButtonsView expandableButtonsView,
                                              final CrewTypeSelectView crewTypesView,
                                              final PreOrderView preOrderView) {
            // Once the order settings are loaded, the pager, bottom view, crew types and pre-order views
            // are refreshed in this order. Any that are null are skipped.
            final io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                    .loadOrderSettings()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        if (pagerView != null) {
                            pagerView.refresh();
                        }

                        if (expandableButtonsView != null) {
                            expandableButtonsView.refreshState();
                        }

                        if (crewTypesView != null) {
                            crewTypesView.refreshState();
                        }

                        if (preOrderView != null) {
                            preOrderView.refreshState();
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }
    }


    // End actions for the special transport transitions: each shows one view in the main
    // container, marks TOP and attaches the animator to mainContainer.
    private class ContainerTransitionActions {

        private PropertyAnimation.AnimationEndListener createShowMainScreenAction() {
            return () -> showMainScreen();
        }

        private PropertyAnimation.AnimationEndListener createShowCrewScreenAction() {
            return () -> showCrewScreen();
        }

        private PropertyAnimation.AnimationEndListener createShowPagerScreenAction() {
            return () -> showCrewSelectScreen();
        }

        private PropertyAnimation.AnimationEndListener createShowOrdersScreenAction() {
            return () -> showOrdersScreen();
        }

        /**
         * Transparent background, and tabs only with more than one crew type: one type or none
         * hides them, two show them.
         */
        private void showMainScreen() {
            showInContainer(R.id.main_view_container, jaldaToMainView);
            setTransparentBackground();
            final List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);
            setPagerVisibility(crewTypes == null || crewTypes.size() <= 1 ? View.GONE : View.VISIBLE);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * White background, no tabs.
         */
        private void showCrewScreen() {
            showInContainer(R.id.main_view_container, jaldaToMenuView);
            setWhiteBackground();
            setPagerVisibility(View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * isDraggingEnabled is cleared on this screen.
         */
        private void showCrewSelectScreen() {
            showInContainer(R.id.main_view_container, jaldaToView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            isDraggingEnabled = false;
        }

        private void showOrdersScreen() {
            showInContainer(R.id.main_view_container, workTimeView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

    }


    // End actions for the pager menu: back to the crew types main screen, or to one pager page.
    private class CrewTypesTransitionActions {

        private PropertyAnimation.AnimationEndListener createShowCrewTypesAction() {
            return () -> showCrewTypesScreen();
        }

        private PropertyAnimation.AnimationEndListener createSelectPageAction(final MenuDisplayingType displayingType,
                                                                              final int pageNumber) {
            return () -> showPagerPage(pageNumber, displayingType);
        }

        private void showCrewTypesScreen() {
            // animation
            showCrewTypesView();
            // container
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                // MAIN unless the sheet is collapsed at BOTTOM.
                dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachTo(mainContainer);
            // view
            showInContainer(R.id.main_view_container, addressSelectionView);
            // The crew types container is filled only when serviceConfig reports crew types.
            // Otherwise it keeps its previous content.
            if (serviceConfig.hasCrewTypes()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            bottomSeparatorForced = false;
            additionalGroupForced = false;
            if (listener != null) {
                listener.setShowCrewsButtonVisible(true);
            }

            // A driver's menu hides the crew types container and the bottom view on this screen
            // (as hideCrewTypesIfDriver); a client's shows them.
            if (UserSession.getInstance().isDriver()) {
                AnimationTypes.hide(crewTypesContainer);
                AnimationTypes.hide(expandableButtonsView);
            }
        }

        /**
         * Pager on the given page at TOP; the menu container and the buttons are hidden, and the
         * page's opening is logged.
         */
        private void showPagerPage(final int pageNumber, final MenuDisplayingType newDisplayingType) {
            // container
            showInContainer(R.id.main_view_container, pagerView);
            // view
            pagerView.setSelectedPage(pageNumber);
            AnimationTypes.hide(allMenuContainer);
            AnimationTypes.hide(expandableButtonsView);
            preOrderView.refreshState();
            // container
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            if (newDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (newDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                logPaymentOptionsOpen();
            }
        }

    }


    // End actions for ScreenTransitions; most show one view in the main container at TOP and
    // attach the animator.
    private class ScreenTransitionActions {

        private PropertyAnimation.AnimationEndListener createShowBidViewAction() {
            return () -> showBidView();
        }

        private PropertyAnimation.AnimationEndListener createShowTrackListAction() {
            return () -> showTrackList();
        }

        private PropertyAnimation.AnimationEndListener createShowViewAction(final View view) {
            return () -> showView(view);
        }

        private PropertyAnimation.AnimationEndListener createShowPaymentAction() {
            return () -> showPaymentView();
        }

        private PropertyAnimation.AnimationEndListener createShowComboAction() {
            return () -> showComboAddresses();
        }

        private PropertyAnimation.AnimationEndListener createShowSelectCrewAction() {
            return () -> showSelectCrew();
        }

        private PropertyAnimation.AnimationEndListener createShowCrewGroupAction() {
            return () -> showCrewGroup();
        }

        private PropertyAnimation.AnimationEndListener createShowCrewTypesAction() {
            return () -> showCrewTypes();
        }

        private PropertyAnimation.AnimationEndListener createShowPagerPageAction(final MenuDisplayingType displayingType, final int pageNumber) {
            return () -> showPagerPageState(pageNumber, displayingType);
        }

        private PropertyAnimation.AnimationEndListener createShowAuctionAction() {
            return () -> showAuction();
        }

        private PropertyAnimation.AnimationEndListener createHideListenerAction() {
            return () -> notifyListenerHidden();
        }

        private PropertyAnimation.AnimationEndListener createShowInvoiceAmountAction() {
            return () -> showInvoiceAmount();
        }

        private PropertyAnimation.AnimationEndListener createShowOfferSiteAction() {
            return () -> showOfferSite();
        }

        /**
         * Offer view at TOP, not draggable; clearOrderOnShow clears the offer's order on this one
         * show.
         */
        private void showBidView() {
            // container
            showInContainer(R.id.main_view_container, offerView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            setMainContainerDraggingState(false);
            if (clearOrderOnShow) {
                offerView.clearOrder();
            }
            expandableButtonsView.refreshState();
            clearOrderOnShow = false;
        }

        /**
         * Track list at TOP, not draggable, tabs gone and addresses cleared from the analytics
         * source; addingFromTrack ends here.
         */
        private void showTrackList() {
            // container
            showInContainer(R.id.main_view_container, trackListView);
            // The list takes its own height, not the address panel's it replaces.
            AnimationTypes.clearContainer(mainContainer);
            trackListView.refreshState();
            // view
            setPagerVisibility(View.GONE);
            AddressSource.getInstance().clearAddresses();
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            setMainContainerDraggingState(false);
            addingFromTrack = false;
        }

        /**
         * Generic end: the given view at TOP.
         */
        private void showView(final View view) {
            // container
            showInContainer(R.id.main_view_container, view);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * bannerView, holding the comment or phone view, at TOP.
         */
        private void showPaymentView() {
            // container
            showInContainer(R.id.main_view_container, bannerView);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showComboAddresses() {
            // container
            showInContainer(R.id.main_view_container, comboAddressesView);
            // The search takes its own height, not the address panel's it replaces.
            AnimationTypes.clearContainer(mainContainer);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * Controls view at TOP; the screen's opening is logged.
         */
        private void showSelectCrew() {
            // container
            showInContainer(R.id.main_view_container, controlsView);
            AddressSource.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * The background follows the view: white for the group view, transparent for the detail
         * pager; MAIN unless collapsed at BOTTOM.
         */
        private void showCrewGroup() {
            // animation
            showCrewTypesView();
            // view
            BaseView view = getCrewGroupDetailView();
            showInContainer(R.id.main_view_container, view);
            if (view instanceof CrewGroupTypeView) {
                resetBackgroundState();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackground();
            }
            // animator
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachTo(mainContainer);
        }

        /**
         * Crew types main screen: heights tagged, MAIN unless at BOTTOM, host buttons updated and
         * the forced flags cleared.
         */
        private void showCrewTypes() {
            // animation
            showCrewTypesView();
            // container
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachTo(mainContainer);
            if (listener != null) {
                listener.hideGeocodingFinishButton();
                listener.setShowCrewsButtonVisible(true);
            }
            bottomSeparatorForced = false;
            additionalGroupForced = false;

            // As on the crew types screen: a driver's menu hides them, a client's shows them.
            if (UserSession.getInstance().isDriver()) {
                AnimationTypes.hide(crewTypesContainer);
                AnimationTypes.hide(expandableButtonsView);
            }
        }

        /**
         * Panel-menu variant of showPagerPage: crew types removed, the menu container hidden and
         * the main container set to the expanded height.
         */
        private void showPagerPageState(final int pageNumber, final MenuDisplayingType newDisplayingType) {
            // container
            showInContainer(R.id.main_view_container, pagerView);
            // view
            pagerView.setSelectedPage(pageNumber);
            clearContainer(R.id.crew_types_view_container);
            AnimationTypes.hide(allMenuContainer);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            // The pages fill the menu at its top position, not the address panel's height.
            AnimationTypes.setViewHeight(mainContainer, getMenuExpandedHeight());
            if (newDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (newDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                logPaymentOptionsOpen();
            }
        }

        /**
         * Auction edit view with its buttons; the forced flags are cleared.
         */
        private void showAuction() {
            // container
            showInContainer(R.id.main_view_container, editView);
            setTabsAndButtonDisplayingType(MenuDisplayingType.AUCTION);
            bottomSeparatorForced = false;
            additionalGroupForced = false;
        }

        /**
         * The host hides its show-crews button.
         */
        private void notifyListenerHidden() {
            if (listener != null) {
                listener.setShowCrewsButtonVisible(false);
            }
        }

        /**
         * Invoice view with its buttons; the forced flags are cleared.
         */
        private void showInvoiceAmount() {
            // container
            showInContainer(R.id.main_view_container, invoiceView);
            setTabsAndButtonDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            bottomSeparatorForced = false;
            additionalGroupForced = false;
        }

        /**
         * Shared end of the offer, partner, become-driver and frame-partner transitions: mode
         * select view at TOP, not draggable.
         */
        private void showOfferSite() {
            // container
            showInContainer(R.id.main_view_container, modeSelectView);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            setMainContainerDraggingState(false);
        }

    }


    // Runs the special transport screens. Each entry paints white, shows the sheet container and
    // returns if its view is already in the main container; then it shows the view at once or
    // starts a queue from serviceConfig with its steps and an end action.
    private class JaldaToController {

        /**
         * The first animated show sets bottomSheetLocked, after which the options appear without
         * animation and that path turns animation back on. From the main screen or address entry
         * the first queue starts from a reset top container; otherwise it is empty.
         */
        private void selectJaldaToOptions() {
            setWhiteBackground();
            showMainContainer();

            if (hasChildView(R.id.main_view_container, jaldaToView)) {
                return;
            }

            if (bottomSheetLocked || !isNeedToUseAnimation()) {
                showInContainer(R.id.main_view_container, jaldaToView);

                setNeedToUseAnimation(true);
            } else {
                bottomSheetLocked = true;
                Queue<AnimationStep> prev;
                if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    resetOverlayAlpha();
                    prev = serviceConfig.createQueue(true, null);
                } else {
                    prev = serviceConfig.createEmptyQueue();
                }
                Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                        null, this::showSpecialOptions);

                animationPlayer.start(queue, prev, containerTransitionActions.createShowPagerScreenAction());
            }
        }

        private void addJaldaTo() {
            setWhiteBackground();
            showMainContainer();

            // showDetailsView runs before the already-shown check, so it also happens when
            // addJaldaToView is already displayed.
            showDetailsView();

            if (hasChildView(R.id.main_view_container, addJaldaToView)) return;

            if (!isNeedToUseAnimation()) {
                showInContainer(R.id.main_view_container, addJaldaToView);
            } else {
                Queue<AnimationStep> previous = serviceConfig.createEmptyQueue();
                // Steps: show the buttons, then clear main content and hide the sheet container,
                // then collapse the additional group; the end shows the special transport main
                // screen.
                Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(
                        MenuDisplayingType.ADDING_SPECIAL_TRANSPORT,
                        this::updateBottomPrice,
                        this::hideMainAndShowCrew,
                        this::hideAdditionalAndMain);
                animationPlayer.start(queue, previous, containerTransitionActions.createShowMainScreenAction());
            }
        }

        private void selectJaldaToWorkTime() {
            setWhiteBackground();
            showMainContainer();

            if (hasChildView(R.id.main_view_container, workTimeView)) {
                return;
            }

            if (isNeedToUseAnimation()) {
                setWhiteBackground();
                showMainContainer();

                // Unlike the neighbouring handlers, the details view is shown here only on the
                // animated path and only after the already-shown check.
                showDetailsView();

                Queue<AnimationStep> prev = serviceConfig.createEmptyQueue();
                // Steps: show the buttons, clear main content, collapse the additional group; the
                // end shows the work time view.
                Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(
                        MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                        this::updatePriceSummary,
                        this::clearMainContainer,
                        this::hideAdditionalGroup);
                animationPlayer.start(queue, prev, containerTransitionActions.createShowOrdersScreenAction());
            }
        }

        /**
         * Entrance in special transport mode, animated only; the end shows the offer view.
         */
        private void addEntrance() {
            setWhiteBackground();
            showMainContainer();

            showDetailsView();

            if (hasChildView(R.id.main_view_container, offerView)) {
                return;
            }

            if (isNeedToUseAnimation()) {
                resetOverlayAlpha();
                Queue<AnimationStep> prev = serviceConfig.createQueue(true, null);
                Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(
                        MenuDisplayingType.ADDING_ENTRANCE,
                        null,
                        this::showBottomPanel);
                animationPlayer.start(queue, prev, screenTransitionActions.createShowBidViewAction());
            }
        }

        /**
         * Available special transport list; the animated steps open the additional group and then
         * expand it with main content cleared.
         */
        private void selectAvailableJaldaTo() {
            setWhiteBackground();
            showMainContainer();

            showDetailsView();

            if (hasChildView(R.id.main_view_container, jaldaToMenuView)) {
                return;
            }

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> prev = serviceConfig.createEmptyQueue();
                Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(
                        MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                        this::showAdditionalGroup,
                        this::showBottomAndHideMain);
                animationPlayer.start(queue, prev, containerTransitionActions.createShowCrewScreenAction());
            } else {
                showInContainer(R.id.main_view_container, jaldaToMenuView);
            }
        }

        /**
         * Rating view at TOP without animation; the animator drags mainContainer.
         */
        private void showRateView() {
            setWhiteBackground();
            showMainContainer();

            if (hasChildView(R.id.main_view_container, ratingView)) {
                return;
            }

            showInContainer(R.id.main_view_container, ratingView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.setDragView(mainContainer);
        }

        /**
         * Comment view at TOP without animation.
         */
        private void showCommentView() {
            setWhiteBackground();
            showMainContainer();

            if (hasChildView(R.id.main_view_container, commentView)) {
                return;
            }

            showInContainer(R.id.main_view_container, commentView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.setDragView(mainContainer);
        }

        /**
         * The additional group fades in while the bottom container fades out.
         */
        private void showAdditionalGroup() {
            AnimationTypes.animateAppear(expandableButtonsView.getAdditionalGroup());
            AnimationTypes.animateDisappear(bottomViewContainer);

            expandableButtonsView.getAdditionalGroup().setVisibility(VISIBLE);
        }

        /**
         * Buttons with the separator, additional group gone, main and crew types emptied.
         */
        private void showBottomPanel() {
            expandableButtonsView.setVisibility(VISIBLE);
            expandableButtonsView.setBottomSeparatorVisible(true);

            expandableButtonsView.getAdditionalGroup().setVisibility(GONE);

            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Main content cleared, additional group expanded and opaque, separator hidden.
         */
        private void showBottomAndHideMain() {
            clearContainer(R.id.main_view_container);
            expandableButtonsView.setAdditionalGroupExpanded(true);
            expandableButtonsView.getAdditionalGroup().setAlpha(1.0f);
            expandableButtonsView.setBottomSeparatorVisible(false);
        }

        /**
         * Same step as showBottomPanel, for the options transition.
         */
        private void showSpecialOptions() {
            expandableButtonsView.setVisibility(VISIBLE);
            expandableButtonsView.setBottomSeparatorVisible(true);

            expandableButtonsView.getAdditionalGroup().setVisibility(GONE);

            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Favourite addresses view at TOP without animation, for the attributes screen.
         */
        private void showJaldaToWorkTime() {
            setWhiteBackground();
            showMainContainer();

            if (hasChildView(R.id.main_view_container, favoriteAddressesView)) {
                return;
            }

            showInContainer(R.id.main_view_container, favoriteAddressesView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.setDragView(mainContainer);
        }

        /**
         * Both price steps only show the buttons.
         */
        private void updateBottomPrice() {
            expandableButtonsView.showButtons();
        }

        private void updatePriceSummary() {
            expandableButtonsView.showButtons();
        }

        /**
         * Main content cleared and the sheet container removed from layout.
         */
        private void hideMainAndShowCrew() {
            clearContainer(R.id.main_view_container);

            hideMainContainer();
        }

        /**
         * Additional group collapsed and gone.
         */
        private void hideAdditionalAndMain() {
            expandableButtonsView.setAdditionalGroupExpanded(false);
            expandableButtonsView.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideAdditionalGroup() {
            expandableButtonsView.setAdditionalGroupExpanded(false);
            expandableButtonsView.getAdditionalGroup().setVisibility(GONE);
        }

        /**
         * Main content cleared.
         */
        private void clearMainContainer() {
            clearContainer(R.id.main_view_container);
        }
    }


    // Callbacks to the host screen, mostly about the map, its buttons and navigation; each call in
    // this class is guarded by a null check, so a menu without a listener still works.
    public interface MainMenuListener {
        void onSupportClick();

        void onCreateOrderClick();

        /**
         * In pixels; the menu passes getMenuHeight.
         */
        void setMapBottomPadding(int padding);

        void hidePin();

        void onCrewsUpdateRequested();

        void onMainScreenShown();

        void onCrewTypeSelected();

        void onRouteUpdated();

        void onDepartureReset();

        void onStopSelected();

        void onTabsShown(ExpandableButtonsView buttonsView);

        void onTabsHidden(ExpandableButtonsView buttonsView);

        void onArrivalReset();

        void onMenuCollapsed();

        void onSelectAddressOnMap();

        void onMapUpdateRequested();

        void onArrivalSelected();

        void onRetryCreateOrder();

        void onDepartureSelected();

        void updateShowCrewsButton();

        void restoreMapButtons();

        void showMessage(String messageText);

        /**
         * Called on every setDisplayingType with the new type.
         */
        void onDisplayingTypeChanged(MenuDisplayingType type);

        void setShowCrewsButtonVisible(boolean visible);

        void setCurrentLocationButtonVisible(boolean visible);

        /**
         * true lets the invoice screen open.
         */
        boolean checkClientEmail();

        void onGeocodingCancelled();

        void openAddPhone();

        void onMyLocationRequested();

        void onMenuCloseRequested();

        void openAddCard(String source);

        void onExitRequested();

        void onCloseApp();

        void onKeyboardHideRequested();

        void onAddressChanged(SavedAddressType type, String address);

        void onInvoiceRequested(double amount);

        /**
         * Receives animateExpand's arguments unchanged, with the end listener adapted.
         */
        void onMenuExpandAnimation(View view, View view1, View view2, View[] views, int from, int to, AnimationTypes.OnFinishListener listener);

        void onMenuCollapseAnimation(View view, View view1, View view2, View[] views, int from, AnimationTypes.OnFinishListener listener);

        void setMarkersDisplayingType(MapScreen type);

        void refreshMenu();

        void openFundsFilling();

        void hideGeocodingFinishButton();

        void openFamily();

        void onAppUpdateRequested();

        void openCurrentOrders();

        void onPaymentFinished();

        void openPlayMarket();

        void onAddressSearchResult(SearchPlace result);

        void openAddPaymentMethod();

        void onTaxiCompanyDetected(Company detectedCompany);

        void onJaldaToOrderClick();

        void showArrivalSelection();
    }


    // Per-type transitions started by onDisplayingTypeChanged, plus the steps they queue. Each
    // entry checks whether its target view is already shown, then shows it at once or builds a
    // transition queue and a first queue from serviceConfig and passes them to animationPlayer
    // with an end action; many steps read the previous type to decide what to restore.
    private class ScreenTransitions {

        private void showPagerIfAllowed() {
            // While serviceConfig is busy the pager's visibility is left unchanged.
            if (!serviceConfig.isBusy()) {
                setPagerVisibility(View.VISIBLE);
            }
        }

        /**
         * From the main screen the first queue starts from a reset top container; otherwise it is
         * serviceConfig's current queue. The crew type is cleared and the work mode set even when
         * the view is already shown.
         */
        private void showOfferCrewSelection() {
            // background
            setWhiteBackground();
            // content view
            hideMainContainer();
            modeSelectView.setWorkMode(ModeSelectView.WorkMode.OFFER_SITE);
            modeSelectView.setCrewType(null);
            // animate view
            if (!hasChildView(R.id.main_view_container, modeSelectView)) {
                if (isNeedToUseAnimation()) {
                    final Queue<AnimationStep> queueIn;
                    final Queue<AnimationStep> queueOut;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        queueIn = serviceConfig.createQueue(true, null);
                    } else {
                        queueIn = serviceConfig.getQueue();
                    }
                    queueOut = serviceConfig.createQueueForType(MenuDisplayingType.OFFER, null,
                            () -> hideCrewTypes());
                    animationPlayer.start(queueOut, queueIn, screenTransitionActions.createShowOfferSiteAction());
                } else {
                    showInContainer(R.id.main_view_container, modeSelectView);
                }
            }
        }

        /**
         * Main content removed, menu container and crew types hidden, sheet container shown.
         */
        private void resetMainContainer() {
            mainContainer.removeAllViews();
            AnimationTypes.hide(allMenuContainer);
            AnimationTypes.hide(crewTypesContainer);
            showMainContainer();
        }

        /**
         * Like showOfferCrewSelection with the partner mode; address entry also resets the top
         * container, and the buttons are cleared unless the config keeps them.
         */
        private void showPartnerCrewSelection() {
            // background
            setWhiteBackground();
            // content view
            hideMainContainer();
            modeSelectView.setWorkMode(ModeSelectView.WorkMode.PARTNER_CREW_TYPE);
            // animate view
            if (!hasChildView(R.id.main_view_container, modeSelectView)) {
                if (isNeedToUseAnimation()) {
                    final Queue<AnimationStep> queueIn;
                    final Queue<AnimationStep> queueOut;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                            || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                            || previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        resetOverlayAlpha();
                        queueIn = serviceConfig.createQueue(true, null);
                    } else {
                        queueIn = serviceConfig.getQueue();
                    }
                    queueOut = serviceConfig.createQueueForType(MenuDisplayingType.PARTNER,
                            () -> clearBottomIfNotKept(), () -> hideCrewTypes());
                    animationPlayer.start(queueOut, queueIn, screenTransitionActions.createShowOfferSiteAction());
                } else {
                    showInContainer(R.id.main_view_container, modeSelectView);
                }
            }
        }


        // Moved from MainMenuView2.6.java (its class ScreenTransitions)
        // Steps run before and after the animated transitions between menu screens.
        // MainMenuView2.6.java's class comment:

        private void restoreMainScreen() {
            // Step back to the main screen: address view, crew types when wanted, buttons attached
            // once, then an animated button update and a crew reload.
            crewTypesView.setVisibility(View.VISIBLE);
            expandableButtonsView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressSelectionView);
            if (serviceConfig.needShowCrewTypes())
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            if (!hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
            }
            refreshMenu(true, true);
        }

        /**
         * Input screen for code or bonus. The already-shown check uses the view for the current
         * type; the view shown is the argument. Classic mode queues collapsing the buttons;
         * compact mode with an additional group queues a height update.
         */
        private void showInputScreen(MenuDisplayingType type, View view) {
            stopActiveAnimations();
            updateMapPadding();
            BaseView inputView = displayingType == MenuDisplayingType.BONUS_SELECT ? bonusView : codeInputView;
            if (hasChildView(R.id.main_view_container, inputView)) return;

            if (isNeedToUseAnimation()) {
                final Queue<AnimationStep> queue;
                final Queue<AnimationStep> mapQueue;
                if (OrderManager.getInstance().isClassicMode()) {
                    AnimationTypes.resetView(buttonsContainer);
                    queue = serviceConfig.createMenuQueue(type, this::onInputScreenShown, this::hideAdditionalGroupForInput);
                    mapQueue = serviceConfig.createMapQueue();
                } else {
                    if (!OrderManager.getInstance().isCompactMode() || !serviceConfig.hasAdditionalGroup())
                        return;
                    mapQueue = serviceConfig.createMapQueue();
                    queue = serviceConfig.createMenuQueue(type,
                        () -> updateMenuHeightForInput(MainMenuView2.this), this::hidePreOrderForInput);
                }
                animationPlayer.start(queue, mapQueue, screenTransitionActions.createShowViewAction(view));
            } else
                showInContainer(R.id.main_view_container, view);
        }

        /**
         * Top container hidden.
         */
        private void hideOverlay() {
            topContainer.setVisibility(View.GONE);
        }

        /**
         * Comment or phone screen inside bannerView; the inner view is set even when bannerView is
         * already shown. Classic mode moves the map from a reset top container when the top
         * container was hidden.
         */
        private void showRequirementsScreen(MenuDisplayingType type, View view) {
            stopActiveAnimations();
            updateMapPadding();
            bannerView.setInnerView(view);
            if (hasChildView(R.id.main_view_container, bannerView)) return;

            if (isNeedToUseAnimation()) {
                final Queue<AnimationStep> queue;
                final Queue<AnimationStep> mapQueue;
                if (OrderManager.getInstance().isClassicMode()) {
                    AnimationTypes.resetView(buttonsContainer);
                    queue = serviceConfig.createMenuQueue(type, this::onRequirementsScreenShown, this::hideAdditionalGroupForRequirements);
                    if (topContainer.getVisibility() == View.VISIBLE)
                        mapQueue = serviceConfig.createMapQueue();
                    else {
                        resetOverlayAlpha();
                        mapQueue = serviceConfig.createMapMoveQueue(true, null);
                    }
                } else {
                    if (!OrderManager.getInstance().isCompactMode() || !serviceConfig.hasAdditionalGroup())
                        return;
                    mapQueue = serviceConfig.createMapQueue();
                    queue = serviceConfig.createMenuQueue(type,
                        () -> updateMenuHeightForRequirements(MainMenuView2.this), this::hidePreOrderForRequirements);
                }
                animationPlayer.start(queue, mapQueue, screenTransitionActions.createShowPaymentAction());
            } else
                showInContainer(R.id.main_view_container, bannerView);
        }

        /**
         * Main content removed and header and button containers reset; leaving crew type,
         * become-driver or offer updates the map padding; the additional group shows when
         * configured.
         */
        private void resetAfterSubScreen() {
            mainContainer.removeAllViews();
            AnimationTypes.resetView(headerContainer);
            AnimationTypes.resetView(buttonsContainer);
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                || previousDisplayingType == MenuDisplayingType.BECOME_DRIVER
                || previousDisplayingType == MenuDisplayingType.OFFER)
                updateMapPadding();
            if (serviceConfig.hasAdditionalGroup()) {
                expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        /**
         * Always animated unless the controls view is shown: buses filtered out of crew types,
         * buttons collapsed, map moved, and the controls view at TOP at the end.
         */
        private void showCrewSelection() {
            stopActiveAnimations();
            updateMapPadding();
            crewTypesView.setNeedToFilterBuses(true);
            if (hasChildView(R.id.main_view_container, controlsView)) return;

            resetOverlayAlpha();
            AnimationTypes.resetView(buttonsContainer);
            expandableButtonsView.collapseButtons();
            final Queue<AnimationStep> motionQueue = serviceConfig.createMapMoveQueue(true, null);
            final Queue<AnimationStep> selectQueue = serviceConfig.createMenuQueue(MenuDisplayingType.SELECTING_CREW, this::showCrewTypesAndButtons);
            animationPlayer.start(selectQueue, motionQueue, screenTransitionActions.createShowSelectCrewAction());
        }

        /**
         * Back to the main screen: address view, opaque additional group, crew types when wanted;
         * from the bus or main screen the selected crew scrolls into view, from the auction the
         * auction state returns.
         */
        private void restoreMainScreenAfterBack() {
            crewTypesView.setVisibility(View.VISIBLE);
            expandableButtonsView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressSelectionView);
            if (serviceConfig.hasAdditionalGroup() && expandableButtonsView.getAdditionalGroup().getAlpha() < 1.f) {
                expandableButtonsView.getAdditionalGroup().setAlpha(1.f);
            }
            if (serviceConfig.needShowCrewTypes()) {
                if (!hasChildView(R.id.crew_types_view_container, crewTypesView))
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (previousDisplayingType == MenuDisplayingType.BUS_SELECTED
                || previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED)
                restoreCrewSelection();
            if (previousDisplayingType == MenuDisplayingType.AUCTION && expandableButtonsView != null)
                expandableButtonsView.setAuctionEnabled(auctionEnabled);
            crewTypesView.getTopDivider().setVisibility(View.VISIBLE);
        }

        private void hideOverlayOnEnter() {
            topContainer.setVisibility(View.GONE);
        }

        private void hideOverlayOnFinish() {
            topContainer.setVisibility(View.GONE);
        }

        /**
         * Main content removed and buttons reset; leaving crew type, partner, become-driver, offer
         * or frame-partner updates the map padding, and leaving an options page shows the main
         * button.
         */
        private void resetAfterOptionsScreen() {
            mainContainer.removeAllViews();
            AnimationTypes.resetView(buttonsContainer);
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE
                || previousDisplayingType == MenuDisplayingType.PARTNER
                || previousDisplayingType == MenuDisplayingType.BECOME_DRIVER
                || previousDisplayingType == MenuDisplayingType.OFFER
                || previousDisplayingType == MenuDisplayingType.FRAME_PARTNER)
                updateMapPadding();
            else if (previousDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS
                || previousDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                || previousDisplayingType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME)
                expandableButtonsView.setMainButtonVisible(true);
        }

        private void restoreMainScreenWithCorners() {
            if (serviceConfig.needShowCrewTypes()) {
                crewTypesView.setVisibility(View.VISIBLE);
            }
            expandableButtonsView.setVisibility(View.VISIBLE);
            showInContainer(R.id.main_view_container, addressSelectionView);
            if (serviceConfig.needShowCrewTypes()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
            if (serviceConfig.needShowAdditionalGroupOnMain()) {
                expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            int radius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            AnimationTypes.setCornerRadius(expandableButtonsView.getBottomSeparator(), radius);
            expandableButtonsView.getBottomSeparator().setAlpha(1.f);
        }

        private void resetContainersAfterBack() {
            AnimationTypes.resetView(headerContainer);
            AnimationTypes.resetView(buttonsContainer);
            if (previousDisplayingType == MenuDisplayingType.BUS_SELECTED
                || previousDisplayingType == MenuDisplayingType.NOTHING_SELECTED)
                restoreCrewSelection();
            if (previousDisplayingType == MenuDisplayingType.AUCTION && expandableButtonsView != null)
                expandableButtonsView.setAuctionEnabled(auctionEnabled);
        }

        private void hideCrewTypesOnEnter() {
            crewTypesView.setVisibility(View.GONE);
            if (serviceConfig.hasAdditionalGroup()
                && (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
                || previousDisplayingType == MenuDisplayingType.ADDING_PHONE
                || previousDisplayingType == MenuDisplayingType.CODE_INPUT
                || previousDisplayingType == MenuDisplayingType.BONUS_SELECT)) {
                AnimationTypes.collapse(expandableButtonsView.getAdditionalGroup());
                expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
            updateMenuHeight();
        }

        private void showAdditionalGroupOnEnter() {
            if (serviceConfig.hasAdditionalGroup()
                && (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
                || previousDisplayingType == MenuDisplayingType.ADDING_PHONE)) {
                expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
            }
        }

        private void preparePreOrderOnEnter() {
            if (serviceConfig.needShowPreOrderView()) {
                if (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
                    || previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {
                    AnimationTypes.collapse(preOrderView);
                    preOrderView.setVisibility(View.VISIBLE);
                } else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    preOrderView.setVisibility(View.INVISIBLE);
                    AnimationTypes.collapse(crewTypesContainer);
                } else {
                    preOrderView.setVisibility(View.INVISIBLE);
                    showInContainer(R.id.crew_types_view_container, preOrderView);
                }
            }

            updateMapPadding();
            if (previousDisplayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                AnimationTypes.collapse(headerContainer);
                AnimationTypes.collapse(preOrderView);
                if (!hasChildView(R.id.crew_types_view_container, preOrderView))
                    showInContainer(R.id.crew_types_view_container, preOrderView);
            }
            updateMenuHeight();
            if (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
                || previousDisplayingType == MenuDisplayingType.ADDING_PHONE)
                AnimationTypes.resetView(buttonsContainer);
        }

        private void showPreOrderView() {
            preOrderView.setVisibility(View.VISIBLE);
            preOrderView.refresh();
        }

        private void showPreOrderOnFinish() {
            if (serviceConfig.needShowPreOrderView()) {
                preOrderView.post(this::showPreOrderView);
                if (previousDisplayingType == MenuDisplayingType.ADDING_COMMENT
                    || previousDisplayingType == MenuDisplayingType.ADDING_PHONE) {
                    AnimationTypes.resetView(preOrderView);
                } else if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    expandableButtonsView.setMainButtonVisible(false);
                    showInContainer(R.id.crew_types_view_container, preOrderView);
                }
            } else
                clearContainer(R.id.crew_types_view_container);
        }

        private static void updateMenuHeightOf(MainMenuView2 view) {
            view.updateMenuHeight();
        }

        private void clearMainAndCrewTypes() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void collapseButtonsOnFinish() {
            if (OrderManager.getInstance().isClassicMode()) {
                expandableButtonsView.collapseButtons();
                if (serviceConfig.hasAdditionalGroup()) {
                    expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
            updateMenuHeight();
        }

        private void showButtonsOnly() {
            expandableButtonsView.setVisibility(View.VISIBLE);
            expandableButtonsView.setMainButtonVisible(true);
            expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private static void updateMenuHeightOnEnter(MainMenuView2 view) {
            view.updateMenuHeight();
        }

        private void hidePreOrderView() {
            clearContainer(R.id.crew_types_view_container);
            AnimationTypes.resetView(preOrderView);
            setNeedToUseAnimation(true);
            expandableButtonsView.setAuctionEnabled(false);
        }

        private void clearCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void hideCrewTypesDivider() {
            crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
        }

        private void returnToCrewsScreen() {
            clearContainer(R.id.main_view_container);
            AnimationTypes.resetView(mainContainer);
            if (previousDisplayingType == MenuDisplayingType.SELECTING_CREW_TYPE)
                updateMapPadding();
            refreshCrewTypes();
            if (!hasChildView(R.id.crew_types_view_container, crewTypesView))
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            if (!hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
                expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
            }
            topContainer.setVisibility(View.GONE);
            if (listener != null)
                listener.restoreMapButtons();
            OrderManager.getInstance().setOrderCrew(null);
            UserSession.getInstance().setSelectedCrewType(null);
            if (listener != null) {
                listener.restoreMapButtons();
                listener.setMarkersDisplayingType(MapScreen.MAIN_SCREEN_CREWS);
            }
            if (crewTypesView.getVisibility() != View.VISIBLE)
                crewTypesView.setVisibility(View.VISIBLE);
            updateMapPadding();
        }

        private void clearCrewTypesAndBottomOnEnter() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private static void updateMenuHeightOnFinish(MainMenuView2 view) {
            view.updateMenuHeight();
        }

        private void clearPreOrderInCompactMode() {
            if (OrderManager.getInstance().isCompactMode()) {
                clearContainer(R.id.crew_types_view_container);
                AnimationTypes.resetView(preOrderView);
            }
        }

        private void clearCrewTypesAndBottomOnFinish() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void clearBottomIfNotKept() {
            if (!serviceConfig.needKeepBottomView())
                clearContainer(R.id.bottom_view_container);
        }

        private void clearCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void onInputScreenShown() {
            expandableButtonsView.collapseButtons();
            expandableButtonsView.setMainButtonVisible(true);
            updateMenuHeight();
        }

        private void hideAdditionalGroupForInput() {
            expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private static void updateMenuHeightForInput(MainMenuView2 view) {
            view.updateMenuHeight();
        }

        private void hidePreOrderForInput() {
            preOrderView.setVisibility(View.GONE);
        }

        private void onRequirementsScreenShown() {
            expandableButtonsView.collapseButtons();
            expandableButtonsView.setMainButtonVisible(true);
            updateMenuHeight();
        }

        private void hideAdditionalGroupForRequirements() {
            expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private static void updateMenuHeightForRequirements(MainMenuView2 view) {
            view.updateMenuHeight();
        }

        private void hidePreOrderForRequirements() {
            preOrderView.setVisibility(View.GONE);
        }

        private void showCrewTypesAndButtons() {
            crewTypesView.setAlpha(0.f);
            if (serviceConfig.needShowCrewTypes()) {
                if (!hasChildView(R.id.crew_types_view_container, crewTypesView))
                    showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            expandableButtonsView.setAlpha(0.f);
            if (!hasChildView(R.id.bottom_view_container, expandableButtonsView))
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
        }

        // Moved from MainMenuView2.7.java (its class ScreenTransitionActions, the start transitions)
        /**
         * Switches the menu containers between its screens, with or without animation.
         */
        // MainMenuView2.7.java's class comment:

        /**
         * Does nothing while the panel sits at BOTTOM_POSITION. showComboAddresses is handed to the
         * collapse animation as its callback, and only when the combo addresses view is not
         * already in the main container.
         */
        private void showCollapsedMainScreen() {
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                setWhiteBackground();
                showMainContainer();
                showDetailsView();
                if (!hasChildView(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator.setNextState(BaseDragAnimator.State.COLLAPSE).startAnimation(this::showComboAddresses);
                }
            }
        }

        // Payment options, requirements or pre-order time are being selected in the panel menu
        private boolean isSelectingOptionsState() {
            return OrderManager.getInstance().usesPanelMenu() && OrderManager.getInstance().isOptionEnabled()
                    && (previousDisplayingType2 == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_REQUIREMENTS
                    || previousDisplayingType2 == MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
        }

        // Full address entry: the address list alone fills the menu at its top position.
        private void showAddressSelection() {
            setWhiteBackground();
            showMainContainer();
            setSelectedAddressType(displayingType);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
            if (!hasChildView(R.id.main_view_container, addressSelectionView)) {
                showInContainer(R.id.main_view_container, addressSelectionView);
            }
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
        }

        private void showMainPosition() {
            setWhiteBackground();
            showMainContainer();
            dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            if (!hasChildView(R.id.main_view_container, comboAddressesView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> transitionQueue = serviceConfig.createTransitionQueue(
                            MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED,
                            this::clearCrewTypesAndBottomOnEnter, this::showArrivalSelection);
                    Queue<AnimationStep> firstItemQueue;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        firstItemQueue = serviceConfig.createMainScreenQueue(true, null);
                    } else {
                        firstItemQueue = serviceConfig.createEmptyQueue();
                    }
                    animationPlayer.start(transitionQueue, firstItemQueue, screenTransitionActions.createShowComboAction());
                } else {
                    showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        /**
         * Shows the track list for editing every address. The animated and the immediate paths
         * both end with trackListView and expandableButtonsView attached.
         */
        private void showAllAddressEditing() {
            setWhiteBackground();
            showMainContainer();
            showDetailsView();
            if (!hasChildView(R.id.main_view_container, trackListView)) {
                if (isNeedToUseAnimation()) {
                    AnimationTypes.clearAnimation(topContainer);
                    Queue<AnimationStep> transitionQueue = serviceConfig.createTransitionQueue(
                            MenuDisplayingType.EDITING_ALL_ADDRESS,
                            this::beginAddressEditing, this::showStatusContainer, this::attachBottomView);
                    Queue<AnimationStep> firstItemQueue;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        firstItemQueue = serviceConfig.createMainScreenQueue(true, null);
                    } else {
                        firstItemQueue = serviceConfig.createEmptyQueue();
                    }
                    animationPlayer.start(transitionQueue, firstItemQueue, screenTransitionActions.createShowTrackListAction());
                } else {
                    if (topContainer.getVisibility() != View.VISIBLE) {
                        topContainer.setVisibility(View.VISIBLE);
                    }
                    View childAt = mainContainer.getChildAt(0);
                    if (childAt != null) {
                        childAt.setAlpha(0f);
                    }
                    expandableButtonsView.setAlpha(0f);
                    dragAnimator.animateViewsAppearance(expandableButtonsView, childAt, this::onBusesFadeEnd);
                    AddressSource.getInstance().onAllAddressesEditingShown();
                }
            }
        }

        private void showCrewGroupDetail() {
            hideMainContainer();
            OrderManager orderManager = OrderManager.getInstance();
            UserSession userSession = UserSession.getInstance();
            if (!hasChildView(R.id.main_view_container, getCrewGroupDetailView())) {
                if (isNeedToUseAnimation()) {
                    resetOverlayAlpha();
                    Queue<AnimationStep> transitionQueue = serviceConfig.createTransitionQueue(
                            MenuDisplayingType.SELECTING_CREW_TYPE,
                            MainMenuView2.this::hideTopPanel, this::showCrewTypesPanel);
                    Queue<AnimationStep> firstItemQueue = serviceConfig.createMainScreenQueue(true, this::hidePreOrderView);
                    animationPlayer.start(transitionQueue, firstItemQueue, screenTransitionActions.createShowCrewGroupAction());
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    if (orderManager.usesPagerMenu() && !userSession.isAuthorized())
                        setPagerVisibility(View.GONE);
                    else
                        setPagerVisibility(View.VISIBLE);
                }
            } else {
                if (userSession.isAuthorized()) {
                    setPagerVisibility(View.VISIBLE);
                    setDraggingState(false, false);
                }
            }
        }

        private void beginAddressEditing() {
            if (OrderManager.getInstance().usesPanelMenu()) {
                expandableButtonsView.resetAdditionalGroup();
            }
            updateTopPanel();
        }

        private void updateBottomLayout() {
            AnimationTypes.show(allMenuContainer);
            setWhiteBackground();
            showDetailsView();
            setMainContainerDraggingState(true);
            crewTypesView.setNeedToFilterBuses(false);
            expandableButtonsView.refreshButtons();
            if (!hasChildView(R.id.main_view_container, addressSelectionView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> transitionQueue;
                    Queue<AnimationStep> firstItemQueue;
                    if (Settings2.getInstance().isSimplifiedMenu()) {
                        crewTypesView.resetScroll();
                        crewTypesView.setVisibility(View.GONE);
                        if (serviceConfig.isCrewTypesShown())
                            showInContainer(R.id.crew_types_view_container, crewTypesView);
                        transitionQueue = serviceConfig.createTransitionQueue(MenuDisplayingType.NOTHING_SELECTED,
                                this::restoreMainScreenWithCorners, this::attachBottomView);
                        firstItemQueue = serviceConfig.createMainScreenQueue(false, this::onMainScreenShown);
                        animationPlayer.start(transitionQueue, firstItemQueue, screenTransitionActions.createShowCrewTypesAction());
                    } else if (!OrderManager.getInstance().usesPanelMenu()) {
                        if (OrderManager.getInstance().usesPagerMenu()) {
                            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                                    previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                                    previousDisplayingType2 == MenuDisplayingType.FRAME_PARTNER ||
                                    previousDisplayingType2 == MenuDisplayingType.BECOME_DRIVER ||
                                    previousDisplayingType2 == MenuDisplayingType.OFFER ||
                                    (previousDisplayingType2 == MenuDisplayingType.PARTNER &&
                                            !serviceConfig.isPartnerShown())) {
                                expandableButtonsView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, expandableButtonsView);
                            }
                            if (expandableButtonsView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                                AnimationTypes.animateAppear(expandableButtonsView.getBottomSeparator());
                                expandableButtonsView.getBottomSeparator().setVisibility(View.VISIBLE);
                            }
                            firstItemQueue = serviceConfig.createMainScreenQueue(false, this::onMainScreenShown);
                            transitionQueue = serviceConfig.createTransitionQueue(MenuDisplayingType.NOTHING_SELECTED,
                                    this::restoreMainScreen, this::showMainScreenButtons,
                                    MainMenuView2.this::updateMenuHeight);
                            animationPlayer.start(transitionQueue, firstItemQueue,
                                    crewTypesTransitionActions.createShowCrewTypesAction());
                        }
                    } else {
                        AnimationTypes.clearAnimation(expandableButtonsView);
                        if (previousDisplayingType2 != MenuDisplayingType.ADDING_ENTRANCE
                                && serviceConfig.hasAdditionalGroup()) {
                            expandableButtonsView.setBottomCornersRounded(false);
                        }
                        if (previousDisplayingType2 != MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                                && previousDisplayingType2 != MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED
                                && previousDisplayingType2 != MenuDisplayingType.BECOME_DRIVER
                                && previousDisplayingType2 != MenuDisplayingType.OFFER) {
                            if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE) {
                                expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
                            }
                        } else {
                            expandableButtonsView.setVisibility(View.GONE);
                            showInContainer(R.id.bottom_view_container, expandableButtonsView);
                        }
                        if (previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED) {
                            crewTypesView.resetScroll();
                            crewTypesView.setVisibility(View.GONE);
                            if (serviceConfig.isCrewTypesShown()) {
                                if (!hasChildView(R.id.crew_types_view_container, crewTypesView)) {
                                    showInContainer(R.id.crew_types_view_container, crewTypesView);
                                }
                            }
                        }
                        if (previousDisplayingType2 == MenuDisplayingType.EDITING_ALL_ADDRESS) {
                            serviceConfig.setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
                        }
                        transitionQueue = serviceConfig.createTransitionQueue(MenuDisplayingType.NOTHING_SELECTED,
                                this::restoreMainScreenAfterBack, this::showMainScreenButtons);
                        firstItemQueue = serviceConfig.createMainScreenQueue(false, this::onMainScreenShown);
                        animationPlayer.start(transitionQueue, firstItemQueue, screenTransitionActions.createShowCrewTypesAction());
                    }
                } else {
                    expandableButtonsView.setVisibility(View.VISIBLE);
                    if (OrderManager.getInstance().usesPagerMenu()) {
                        expandableButtonsView.getBottomSeparator().setVisibility(View.VISIBLE);
                        expandableButtonsView.getBottomSeparator().setAlpha(1f);
                    }
                    crewTypesView.resetScroll();
                    showInContainer(R.id.main_view_container, addressSelectionView);
                    showInContainer(R.id.bottom_view_container, expandableButtonsView);
                    if (OrderManager.getInstance().usesPanelMenu() && serviceConfig.hasAdditionalGroup()) {
                        expandableButtonsView.setBottomCornersRounded(false);
                    }
                    setViewTag(AnimationTypes.measureHeight(expandableButtonsView), expandableButtonsView);
                    setViewTag(AnimationTypes.measureHeight(crewTypesView), crewTypesView);
                    serviceConfig.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                    updateCrewTypesContainer();   // the crew types too, now that the config has the type
                }
                comboAddressesView.setReturnToTrack(false);
            } else {
                expandableButtonsView.setVisibility(View.VISIBLE);
                if (Settings2.getInstance().isSimplifiedMenu()) {
                    expandableButtonsView.getBottomSeparator().setAlpha(1f);
                    expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
                    expandableButtonsView.getBottomSeparator().setVisibility(View.VISIBLE);
                    int cornerRadius = (int) getContext().getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    AnimationTypes.setCornerRadius(expandableButtonsView.getBottomSeparator(), cornerRadius);
                    expandableButtonsView.updateLayout();
                } else if (OrderManager.getInstance().usesPanelMenu() && serviceConfig.hasAdditionalGroup()
                        && expandableButtonsView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                    expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    expandableButtonsView.getBottomSeparator().setVisibility(View.GONE);
                    expandableButtonsView.updateLayout();
                }
            }
            if (Settings2.getInstance().isSimplifiedMenu()) {
                if (expandableButtonsView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    expandableButtonsView.setBottomCornersRounded(true);
                }
                if (expandableButtonsView.getBottomSeparator().getAlpha() != 1f) {
                    expandableButtonsView.getBottomSeparator().setAlpha(1f);
                }
                additionalGroupForced = false;
                bottomSeparatorForced = false;
            } else if (serviceConfig.hasAdditionalGroup() && OrderManager.getInstance().usesPanelMenu() &&
                    expandableButtonsView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                expandableButtonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
                expandableButtonsView.getBottomSeparator().setVisibility(View.GONE);
            }
            if (OrderManager.getInstance().usesPagerMenu()
                    && expandableButtonsView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                expandableButtonsView.getBottomSeparator().setVisibility(View.VISIBLE);
            }
        }

        private void showStatusContainer() {
            expandableButtonsView.setVisibility(View.VISIBLE);
            expandableButtonsView.setBottomCornersRounded(true);
            expandableButtonsView.getAdditionalGroup().setVisibility(View.GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void selectPage(MenuDisplayingType displayingType, int pageNumber) {
            setWhiteBackground();
            if (previousDisplayingType2 != MenuDisplayingType.SELECTING_CREW_TYPE)
                showMainContainer();
            if (!hasChildView(R.id.main_view_container, pagerView)) {
                if (isNeedToUseAnimation()) {
                    Queue<AnimationStep> firstItemQueue;
                    Queue<AnimationStep> transitionQueue;
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        firstItemQueue = serviceConfig.createMainScreenQueue(true, null);
                        serviceConfig.setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                    } else {
                        firstItemQueue = serviceConfig.createEmptyQueue();
                    }
                    if (OrderManager.getInstance().usesPanelMenu()) {
                        transitionQueue = serviceConfig.createTransitionQueue(displayingType,
                                this::clearCrewTypesAndBottom, this::showPagerIfAllowed);
                        animationPlayer.start(transitionQueue, firstItemQueue,
                                screenTransitionActions.createShowPagerPageAction(displayingType, pageNumber));
                    } else if (OrderManager.getInstance().usesPagerMenu()) {
                        transitionQueue = serviceConfig.createTransitionQueue(displayingType,
                                this::clearMainAndCrewTypes, this::showPagerIfAllowed);
                        animationPlayer.start(transitionQueue, firstItemQueue,
                                crewTypesTransitionActions.createSelectPageAction(displayingType, pageNumber));
                    }
                } else {
                    showInContainer(R.id.main_view_container, pagerView);
                }
                if (!OrderManager.getInstance().isMenuDraggingAllowed())
                    setMainContainerDraggingState(false);
            } else if (pagerView != null) {
                pagerView.setSelectedPage(pageNumber);
            }
        }

        private void attachBottomView() {
            if (!hasChildView(R.id.bottom_view_container, expandableButtonsView))
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
        }

        private void showPreScreen() {
            tabLayout.setVisibility(View.GONE);
            showDetailsView();
            dragAnimator.setNextState(BaseDragAnimator.State.PRE_SCREEN);
            showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.PRE_POSITION);
            showBottomViewAnimated();
            showCrewTypesViewAnimated();
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void onBusesFadeEnd() {
            setMainContainerDraggingState(false);
            showInContainer(R.id.main_view_container, trackListView);
            // As in showTrackList, the list and the buttons below it take their own heights, not
            // the ones the menu's animations left on their containers.
            AnimationTypes.clearContainer(mainContainer);
            AnimationTypes.clearContainer(bottomViewContainer);
            showInContainer(R.id.bottom_view_container, expandableButtonsView);
            addingFromTrack = false;
        }

        private void showAddingEntrance() {
            setWhiteBackground();
            showMainContainer();
            showDetailsView();
            if (!hasChildView(R.id.main_view_container, offerView) && isNeedToUseAnimation()) {
                Queue<AnimationStep> firstItemQueue;
                Queue<AnimationStep> transitionQueue;
                if (isSelectingOptionsState()) {
                    AnimationTypes.clearAnimation(topContainer);
                    if (OrderManager.getInstance().usesPanelMenu() && serviceConfig.hasAdditionalGroup()) {
                        expandableButtonsView.resetAdditionalGroup();
                    }
                    firstItemQueue = serviceConfig.createEmptyQueue();
                    transitionQueue = serviceConfig.createTransitionQueue(MenuDisplayingType.ADDING_ENTRANCE,
                            this::hideBottomPanel, this::showButtonsOnly);
                } else {
                    resetOverlayAlpha();
                    AnimationTypes.clearAnimation(topContainer);
                    if (OrderManager.getInstance().usesPanelMenu() && serviceConfig.hasAdditionalGroup()) {
                        expandableButtonsView.resetAdditionalGroup();
                    }
                    firstItemQueue = serviceConfig.createMainScreenQueue(true, null);
                    transitionQueue = serviceConfig.createTransitionQueue(MenuDisplayingType.ADDING_ENTRANCE,
                            this::clearMainAndCrewTypes, this::showButtonsOnly);
                }
                animationPlayer.start(transitionQueue, firstItemQueue, screenTransitionActions.createShowBidViewAction());
            }
        }

        // Moved from MainMenuView2.8.java (its class ScreenTransitionActions, the start transitions)
        /**
         * Handlers for screens that replace or hide the main panel: become-driver, partner crew type,
         * auction, invoice and bus selection.
         */
        // MainMenuView2.8.java's class comment:

        private void showComboAddresses() {
            showInContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.Position.BOTTOM_POSITION);
            updateMapPadding();
            if (listener != null) {
                listener.onMapUpdateRequested();
                listener.updateShowCrewsButton();
            }
        }

        private void showBecomeDriver() {
            setWhiteBackground();
            hideMainContainer();

            // Mode and crew type are set before the already-shown check, so they update even when
            // modeSelectView stays in place. The crew type is cleared here but not in
            // showPartnerCrewType.
            modeSelectView.setWorkMode(ModeSelectView.WorkMode.BECOME_DRIVER);
            modeSelectView.setCrewType(null);

            // Returning here keeps a repeated call from replaying the transition or adding
            // modeSelectView to the container again.
            if (hasChildView(R.id.main_view_container, modeSelectView)) {
                return;
            }
            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> queue;
                if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType2 == MenuDisplayingType.PRE_SCREEN) {
                    resetOverlayAlpha();
                    queue = serviceConfig.createQueue(true, null);
                } else {
                    queue = serviceConfig.createEmptyQueue();
                }
                Queue<AnimationStep> transitionQueue = serviceConfig.buildTransitionQueue(MenuDisplayingType.BECOME_DRIVER, null, this::hideCrewTypes);
                animationPlayer.start(transitionQueue, queue, screenTransitionActions.createShowOfferSiteAction());
            } else {
                showInContainer(R.id.main_view_container, modeSelectView);
            }
        }

        private void showPartnerCrewType() {
            setWhiteBackground();
            hideMainContainer();

            modeSelectView.setWorkMode(ModeSelectView.WorkMode.PARTNER_CREW_TYPE);

            if (hasChildView(R.id.main_view_container, modeSelectView)) {
                return;
            }

            if (isNeedToUseAnimation()) {
                Queue<AnimationStep> queue;
                if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    resetOverlayAlpha();
                    queue = serviceConfig.createQueue(true, null);
                } else {
                    queue = serviceConfig.createEmptyQueue();
                }
                Queue<AnimationStep> transitionQueue = serviceConfig.buildTransitionQueue(MenuDisplayingType.FRAME_PARTNER, null, this::hideCrewTypes);
                animationPlayer.start(transitionQueue, queue, screenTransitionActions.createShowOfferSiteAction());
            } else {
                showInContainer(R.id.main_view_container, modeSelectView);
            }
        }

        private void hideBottomPanel() {
            if (OrderManager.getInstance().hasActiveOrderFlag()) {
                expandableButtonsView.showButtons();
            }
            if (!hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
                showInContainer(R.id.bottom_view_container, expandableButtonsView);
                expandableButtonsView.setAlpha(0.f);
                expandableButtonsView.setVisibility(GONE);
            }
            showBottomView();
        }

        private void showCrewTypesPanel() {
            clearContainer(R.id.crew_types_view_container);

            AnimationTypes.animateDisappear(crewTypesContainer);
            AnimationTypes.animateDisappear(bottomViewContainer);

            expandableButtonsView.setVisibility(VISIBLE);
            expandableButtonsView.getAdditionalGroup().setVisibility(GONE);
            expandableButtonsView.getBottomSeparator().setVisibility(VISIBLE);
            setDraggingState(false, false);

            if (UserSession.getInstance().isCrewGroupEnabled()) {
                if (crewGroupDetailPager != null) {
                    crewGroupDetailPager.loadPages();
                    crewGroupDetailPager.refreshPages();
                }
            }
        }

        private void showSelectingCrew() {
            setWhiteBackground();
            showMainContainer();
            resetOverlayAlpha();
            if (expandableButtonsView != null)
                expandableButtonsView.resetButtons();

            Queue<AnimationStep> previous = serviceConfig.createQueue(true, null);
            Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(
                    MenuDisplayingType.AUCTION,
                    MainMenuView2.this::refreshBottomViews,
                    this::animateCrewTypeOut);

            animationPlayer.start(queue, previous, screenTransitionActions.createShowAuctionAction());
        }

        private void showInvoiceAmount() {
            setWhiteBackground();
            showMainContainer();
            Queue<AnimationStep> previous = serviceConfig.createQueue(true, null);
            Queue<AnimationStep> queue = serviceConfig.buildTransitionQueue(
                    MenuDisplayingType.INVOICE_AMOUNT,
                    MainMenuView2.this::refreshBonus,
                    this::hideCrewTypesIfDriver);
            animationPlayer.start(queue, previous, screenTransitionActions.createShowInvoiceAmountAction());
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);

            clearContainer(R.id.bottom_view_container);
        }

        private void showBusSelected() {
            if (isNeedToUseAnimation()) {
                setWhiteBackground();
                showMainContainer();

                Queue<AnimationStep> previous = serviceConfig.createQueue(false, null);

                Queue<AnimationStep> animationQueue = serviceConfig.buildTransitionQueue(MenuDisplayingType.BUS_SELECTED,
                        this::hideCrewTypesDivider,
                        MainMenuView2.this::showBusSelectedLayout);

                animationPlayer.start(animationQueue, previous, screenTransitionActions.createHideListenerAction());
            } else {
                showMainContainer();
                setWhiteBackground();
                hideDetailsView();
                clearContainer(R.id.main_view_container);
                int bottomMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                AnimationTypes.setBottomMargin(bottomViewContainer, bottomMargin);
                AnimationTypes.setBottomMargin(expandableButtonsView, bottomMargin);

                AnimationTypes.animateDisappear(mainContainer);

                showInContainer(R.id.crew_types_view_container, crewTypesView);

                if (!hasChildView(R.id.bottom_view_container, expandableButtonsView)) {
                    expandableButtonsView.getAdditionalGroup().setVisibility(GONE);
                    showInContainer(R.id.bottom_view_container, expandableButtonsView);
                }
                if(listener!=null) listener.restoreMapButtons();
                if(listener!=null) listener.setMarkersDisplayingType(MapScreen.MAIN_SCREEN_CREWS);
                setBusyState(true);
                serviceConfig.setCurrentType(MenuDisplayingType.BUS_SELECTED);
                crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }

        /**
         * The forced additional-group and separator flags; the main container is draggable while
         * either is set.
         */
        private void setDraggingState(boolean additionalGroup, boolean shouldShowSeparator) {
            additionalGroupForced = additionalGroup;
            bottomSeparatorForced = shouldShowSeparator;
            setMainContainerDraggingState(shouldShowSeparator || additionalGroup);
        }

        // Redraws the restored main screen: the buttons, animated or not, and the crew types list.
        private void refreshMenu(boolean animate, boolean reloadCrewTypes) {
            expandableButtonsView.updateButtons(animate);
            if (reloadCrewTypes) refreshCrewTypes();
        }

        // Back on the main or bus screen, the crew types list scrolls to the selected type again.
        private void restoreCrewSelection() {
            crewTypesView.scrollToSelected();
        }

        // While busy, as on the bus screen, the bottom view is disabled.
        private void setBusyState(boolean busy) {
            bottomEnabled = !busy;
            if (listener != null) listener.setCurrentLocationButtonVisible(!busy);
        }

        // Address editing shows the top panel again, as the immediate path does.
        private void updateTopPanel() {
            topContainer.setVisibility(View.VISIBLE);
            if (listener != null) listener.restoreMapButtons();
        }

        private void hideCrewTypesIfDriver() {
            if (UserSession.getInstance().isDriver()) {
                AnimationTypes.hide(crewTypesContainer);
            }
        }

        private void animateCrewTypeOut() {
            AnimationTypes.animateDisappear(crewTypesContainer);
        }

        // The suggestions list takes input once it has faded in.
        private void showArrivalSelection() {
            comboAddressesView.setFocusable(true);
        }

        // The bottom view, attached hidden on some paths back to the main screen, is shown.
        private void showMainScreenButtons() {
            expandableButtonsView.setVisibility(View.VISIBLE);
            expandableButtonsView.setAlpha(1f);
        }

        // The crew types and pre-order panel have faded in: the map padding follows the new
        // height and the listener hears that the main screen is up.
        private void onMainScreenShown() {
            updateMapPadding();
            if (listener != null) listener.onMainScreenShown();
        }
    }
}
