package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import session.UserSession;

import java.util.List;

import menu.MenuDisplayingType;
import menu.MenuState;

import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import jaldato.JaldaToPanelView;
import app.jaldato.view.JaldaToView;
import ordering.OrderManager;
import settings.Settings2;
import orderinfo.ActiveOrder;
import settings.RemoteSettings;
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
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.base.TouchHandler;

/**
 * Main menu bottom sheet. It splits touches between mainContainer (the menu content) and
 * bottomContainer (whose touches drive dragAnimator), and maps each MenuDisplayingType to a panel
 * and a click action.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener,
                                                      ExpandableButtonsView.ExpandableButtonsListener,
                                                      CrewTypeSelectView.CrewTypeSelectListener,
                                                      MenuOptionsView.MenuOptionsListener,
                                                      MainMenuView.MainMenuListener,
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
                                                      PartnerView.PartnerListener
{
    private JaldaToPanelView jaldaToPanelView;
    private boolean isAnimationLocked;
    private MenuFooterView workTimeView;
    private boolean detailsShown;
    private ModeSelectView modeSelectView;
    private boolean additionalGroupForced;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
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
    private SwipeDetector swipeDetector;
    private MainMenuDragAnimator dragAnimator;
    private ServiceConfig serviceConfig;
    private MenuPresenter menuPresenter;
    private ScreenTransitions screenTransitions;
    private ScreenTransitionActions screenTransitionActions;
    private CrewTypesTransitionActions crewTypesTransitionActions;
    private MainMenuListener listener;
    private ContainerTransitionActions containerTransitionActions;
    private MenuDisplayingType displayingType;
    private JaldaToController jaldaToController;
    private MenuDisplayingType previousDisplayingType;
    private boolean firstAddressEdit;
    private MenuDisplayingType previousDisplayingType2;
    private ViewGroup allMenuContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private boolean queueEnabled;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomViewContainer;
    private SwipeDetector.SwipeDirection swipeDirection;
    private AddressSelectionView addressSelectionView;
    private boolean favoritesCreated;
    private ExpandableButtonsView expandableButtonsView;
    private boolean pagerDragNotified;
    private MenuControlsView controlsView;
    private CrewTypeSelectView crewTypesView;
    private boolean dragStartNotified;
    private CrewGroupTypeView superGroupView;
    private JaldaToView jaldaToView;
    private boolean touchPassedToChild;
    // Raw screen position of the current ACTION_DOWN. ACTION_UP and ACTION_CANCEL reset it to -1,
    // which isTapAt reads as "no gesture being tracked".
    private float downRawX;
    private float downRawY;
    private boolean contentScrolling;
    private JaldaToMenuView jaldaToMenuView;
    private boolean bottomSheetVisible;
    private RatingView ratingView;
    private FavoriteAddressesView favoriteAddressesView;
    private boolean isBackgroundSet;
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private final io.reactivex.subjects.BehaviorSubject<Integer> displayingTypeSubject = io.reactivex.subjects.BehaviorSubject.create();
    // -1 means the panel has not been measured yet. updateBottomCornerHeight waits until the
    // heights it needs are no longer -1.
    private int menuHeight = -1;
    private int addressesPanelHeight = -1;
    private int crewTypesPanelHeight = -1;
    private boolean autoExpandEnabled = true;
    private boolean addressesEditOpen = true;
    private boolean handleDragEnabled = true;
    private boolean contentScrollableUp = false;
    private boolean contentScrollableDown = false;
    private boolean backgroundChanged = true;

    public MainMenuView2(Context context)
    {
        super(context);
        initViews();
    }

    // A touch counts as a tap when it ends within 30 px of where it started.
    private boolean isTapAt(float rawY, float rawX)
    {
        // The comparison is strict. A down at (100, 200) and an up at (129, 215) is a tap, but an
        // up at (130, 200) is not.
        float tapThreshold = 30.0f;
        // If either start coordinate is still -1, the touch can never count as a tap.
        if ((downRawX != -1) && (downRawY != -1))
        {
            float deltaX = Math.abs(downRawX - rawX);
            float deltaY = Math.abs(downRawY - rawY);
            return deltaX < tapThreshold && deltaY < tapThreshold;
        }
        return false;
    }

    private void setTransparentBackground()
    {
        // The two background setters are guarded by opposite flags, so they only take effect when
        // alternating. A second call to the same one does nothing until the other has run.
        if (!isAnimationLocked)
        {
            isAnimationLocked = true;
            backgroundChanged = false;
            isBackgroundSet = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }

    private void setWhiteBackground()
    {
        if (!isBackgroundSet)
        {
            isBackgroundSet = true;
            backgroundChanged = false;
            isAnimationLocked = false;
            mainContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
    }

    private boolean hasDragDirection()
    {
        return swipeDirection != null && swipeDirection != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    private boolean hasRequirementsToShow()
    {
        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        boolean hasPreOrderTime = OrderManager.getInstance().hasPreOrderTime();
        boolean hasAuction = OrderManager.getInstance().hasAuction();

        List<Requirement> requirements = RemoteSettings.getInstance().getRequirements(crewType);
        // A null requirements list counts the same as an empty one.
        boolean hasRequirements = requirements != null && !requirements.isEmpty();
        return hasPreOrderTime || hasAuction || hasRequirements;
    }


    // Returns null for a null type, for unlisted types and for SELECTING_ARRIVAL_ADDRESS. This is
    // not a pure lookup: the three address types also close address editing as a side effect.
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
                return this::onComboAddressesClick;
            case SELECTING_DEPARTURE_ADDRESS:
                closeAddressesEdit();
                return this::hideTrackListOnClick;
            // Closes address editing but leaves the click listener null.
            case SELECTING_ARRIVAL_ADDRESS:
                closeAddressesEdit();
                break;
            case EDITING_ALL_ADDRESS:
                closeAddressesEdit();
                return this::onTrackListClick;
            case SELECTING_CREW_TYPE:
                // In crew group mode with no group chosen yet, a click confirms the super group
                // first. Otherwise it confirms the crew detail pager.
                if (orderManager.isCrewGroupMode() && !userSession.isCrewGroupSelected())
                    return this::onRequirementsClick;
                return this::onCrewDetailClick;
            case PARTNER:
            case OFFER:
                return this::onOfferClick;
            case AUCTION:
                return this::onAuctionClick;
            case SELECTING_PRE_ORDER_TIME:
            case SELECTING_PAYMENT_OPTIONS:
            case SELECTING_REQUIREMENTS:
                return this::onSpecialViewClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                return this::onWorkTimeClick;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                return this::onSheetViewClick;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                return this::onAddressesListClick;
            case ADDING_SPECIAL_TRANSPORT:
                return this::onAddressHistoryClick;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                return this::onInfoClick;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                return this::onFavoriteClick;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                return this::onCommentClick2;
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
                return this::onPaymentViewClick;
           default:
               break;
        }
        return null;
    }

    private boolean canCancelOrder()
    {
        ActiveOrder order = OrderManager.getInstance().getActiveOrder();
        // Having no active order means there is nothing to cancel.
        if (order == null)
            return false;

        return order.canBeCancelled();
    }

    // The sheet can grow only on an upward swipe while mainContainer is still shorter than
    // calculateMenuHeight. With includeInactiveState false, content that can still scroll up takes
    // priority and blocks growth.
    private boolean isSheetExpandable(boolean includeInactiveState)
    {
        final boolean isTrackListView = getViewToShow() instanceof MenuTrackListView;
        final int maxHeight = calculateMenuHeight(isTrackListView);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (includeInactiveState || !contentScrollableUp) && swipeDirection == SwipeDetector.SwipeDirection.UP && params.height < maxHeight;
    }

    private boolean isDragging()
    {
        return swipeDirection != null && (swipeDirection == SwipeDetector.SwipeDirection.DOWN || swipeDirection == SwipeDetector.SwipeDirection.UP);
    }

    // Touch handler for bottomContainer; it drives dragAnimator. It returns true for every event,
    // so this container always consumes its touches.
    private boolean onTouchLayer(View view, MotionEvent event)
    {
        if (isDisplayingInteractive() && event != null)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    handleDragEnabled = true;
                    // On PRE_SCREEN a downward swipe is never fed to the animator, so the sheet
                    // cannot be dragged down from that screen.
                    if (!(swipeDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == MenuDisplayingType.PRE_SCREEN))
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // dragStartNotified makes onMenuDragStarted fire once per gesture. It is
                    // cleared on ACTION_UP and ACTION_CANCEL.
                    if (listener != null && !dragStartNotified)
                    {
                        dragStartNotified = true;
                        listener.onMenuDragStarted();
                    }

                    if (handleDragEnabled)
                    {
                        if (!(swipeDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == MenuDisplayingType.PRE_SCREEN))
                        {
                            // Passing true here ignores whether the content can still scroll. This
                            // layer moves the sheet whenever growth is possible at all.
                            if (isSheetExpandable(true) || isMenuExpandable(true))
                            {
                                dragAnimator.handleTouch(buildTouchParams(event), this);
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    handleDragEnabled = true; dragStartNotified = false;
                    // The drag is released before the final event reaches the animator.
                    dragAnimator.releaseDrag(mainContainer);
                    if (!(swipeDirection == SwipeDetector.SwipeDirection.DOWN && displayingType == MenuDisplayingType.PRE_SCREEN))
                        dragAnimator.handleTouch(buildTouchParams(event), this);
                    break;
            }
            // The detector sees this event only after the switch above has already used the
            // current swipeDirection.
            swipeDetector.processTouch(event);
        }
        return true;
    }

    // Touch handler for the menu content. It forwards events to the child and to the drag layer
    // itself and always returns false.
    private boolean onMainContainerTouch(View v, MotionEvent event)
    {
        // Display types that are not interactive skip all drag routing: every event goes straight
        // to the child.
        if (!isDisplayingInteractive() || event == null)
        {
            if (event != null)
                dispatchMotionToChild(event);
            return false;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Stores the start position for isTapAt. The down goes to both the drag layer and
                // the child so either one can take over the gesture.
                downRawY = event.getRawY();
                downRawX = event.getRawX();
                dispatchTouchToBottom(event);
                dispatchMotionToChild(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Until a swipe direction is known, moves reach neither target.
                if (!hasDragDirection())
                    break;

                if (isDragging())
                {
                    // While the sheet can still grow, moves go to the drag layer and the child
                    // gets none of them. Once the content has started scrolling, the drag layer is
                    // skipped as well.
                    if (isSheetExpandable(false) || isMenuExpandable(false))
                    {
                        if (!pagerDragNotified)
                        {
                            if (dragAnimator.getCurrentView() instanceof CrewGroupDetailInfoPagerView)
                            {
                                pagerDragNotified = true;
                                resetBackgroundState();
                            }
                        }

                        if (!contentScrolling)
                            dispatchTouchToBottom(event);
                        break;
                    }

                    // The content itself can still scroll in the swipe direction.
                    boolean canHandleDrag = (swipeDirection == SwipeDetector.SwipeDirection.UP && contentScrollableUp) ||
                                            (swipeDirection == SwipeDetector.SwipeDirection.DOWN && contentScrollableDown);
                    if (canHandleDrag)
                    {
                        // From here on the gesture belongs to the content. Later moves are no
                        // longer sent to the drag layer even if the sheet could grow.
                        contentScrolling = true;
                    }
                    else
                    {
                        // A vertical swipe that can neither grow the sheet nor scroll the content
                        // is dropped.
                        break;
                    }
                }
                // Moves in a detected direction that is not a vertical drag also reach the child.
                dispatchMotionToChild(event);
                touchPassedToChild = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dispatchTouchToBottom(event);
                // The child gets the release only if it received moves or the touch was a tap, so
                // a drag handled by the sheet does not end as a click.
                if (touchPassedToChild || isTapAt(event.getRawY(), event.getRawX()))
                    dispatchMotionToChild(event);
                // Resets all per-gesture state, so the next ACTION_DOWN starts from scratch.
                swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                pagerDragNotified = false;
                touchPassedToChild = false;
                downRawY = -1.0f;
                downRawX = -1.0f;
                contentScrolling = false;
                break;
        }

        swipeDetector.processTouch(event);
        return false;
    }

    private void showMainView(View view)
    {
        if (view == null)
        {
            return;
        }
        // The container is only replaced when its first child is a different view, so showing the
        // current view again does not re-add it.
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

    private void measureCrewTypesPanel()
    {
        // measure(0, 0) passes an UNSPECIFIED spec, so the measured height is the view's natural,
        // unconstrained height.
        crewTypesView.measure(0, 0);
        crewTypesPanelHeight = crewTypesView.getMeasuredHeight();
        updateBottomCornerHeight();
    }

    private void updateCrewTypesVisibility()
    {
        // Showing the pre-order view shrinks mainContainer by the crew types' original height. If
        // that height is 0, the pre-order view's measured height is used instead.
        if (preOrderView.needsDisplay() && !isShownInContainer(
                R.id.crew_types_view_container, preOrderView))
        {
            showInContainer(R.id.crew_types_view_container, preOrderView);
            ViewGroup.LayoutParams lp = mainContainer.getLayoutParams();
            int height = crewTypesView.getViewOriginalHeight();
            int finalHeight = height == 0 ? AnimationTypes.measureHeight(preOrderView) : height;
            // For example, 800 px minus an original height of 120 px gives 680 px. Hiding adds the
            // same 120 px back.
            lp.height = lp.height - finalHeight;
            mainContainer.setLayoutParams(lp);
            mainContainer.requestLayout();

        }
        else if (!preOrderView.needsDisplay() && isShownInContainer(R.id.crew_types_view_container, preOrderView))
        {
            ViewGroup.LayoutParams lp = mainContainer.getLayoutParams();
            int height = crewTypesView.getViewOriginalHeight();
            // finalHeight is computed before the container is cleared, using the same rule as the
            // showing branch, so the two adjustments cancel out.
            int finalHeight = height == 0 ? AnimationTypes.measureHeight(preOrderView) : height;
            clearContainer(R.id.crew_types_view_container);
            lp.height = lp.height + finalHeight;
            mainContainer.setLayoutParams(lp);
            mainContainer.requestLayout();
        }
    }

    private void measurePreOrderPanel()
    {
        addressSelectionView.measure(0, 0);
        menuHeight = addressSelectionView.getMeasuredHeight();
        updateBottomCornerHeight();
    }

    private void measureAddressesPanel()
    {
        expandableButtonsView.measure(0, 0);
        addressesPanelHeight = AnimationTypes.measureHeight(expandableButtonsView);
        updateBottomCornerHeight();
    }

    private void attachTouchLayerListener()
    {
        bottomContainer.setOnTouchListener((view, event) -> onTouchLayer(view, event));
    }

    private void setOrderPanelVisible(boolean visible)
    {
        addressSelectionView.setLoading(visible);
    }

    private void resetOverlayAlpha()
    {
        // Leaves topContainer visible but fully transparent.
        topContainer.setVisibility(View.GONE);
        topContainer.setAlpha(0.0f);
        topContainer.setVisibility(View.VISIBLE);
    }

    private void attachMainContainerListener()
    {
        mainContainer.setOnTouchListener((view, event) -> onMainContainerTouch(view, event));
    }

    private void showComboAddresses()
    {
        clearContainer(R.id.main_view_container);
        if (!isShownInContainer(R.id.main_view_container, comboAddressesView))
        {
            comboAddressesView.clearInput();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            showInContainer(R.id.main_view_container, comboAddressesView);
        }
        topContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1.0f);
        // The menu is put in the arrival-suggestion state, while the tabs and button are set to
        // NOTHING_SELECTED.
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        // Forces the sheet to its top position, without waiting for a drag.
        dragAnimator.setPositionState(BaseDragAnimator.PositionState.TOP_POSITION);
        AddressSource.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        AddressSource.getInstance().onPreScreenWhereClick();
        comboAddressesView.setFocusable(true);
        if (listener != null)
            listener.showLoading();
        setNeedToUseAnimation(true);
    }

    // Measurements are posted so they run later from the views' message queues. Each one calls
    // updateBottomCornerHeight when it finishes.
    private void postMeasurements()
    {
        crewTypesView.post(() -> measureCrewTypesPanel());
        addressSelectionView.post(() -> measurePreOrderPanel());
        expandableButtonsView.post(() -> measureAddressesPanel());
    }

    private void hideCrewTypesPanel()
    {
        crewTypesView.onReload();
    }

    // In the listed display types, touches bypass sheet dragging and go directly to the content.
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

    private void onRequirementsClick(View view)
    {
        if (superGroupView != null) superGroupView.confirmSelection();
    }

    private void resetMeasurements()
    {
        // Heights are marked unmeasured before new measurements are posted, so old and new values
        // are never combined.
        menuHeight = -1;
        addressesPanelHeight = -1;
        crewTypesPanelHeight = -1;
        postMeasurements();
    }

    private boolean isNotAuction()
    {
        return displayingType != MenuDisplayingType.AUCTION;
    }

    private void onCrewDetailClick(View view)
    {
        if (crewGroupDetailPager != null) crewGroupDetailPager.confirmSelection();
    }

    private void sendOrderComment()
    {
        OrderManager.getInstance().setOrderComment(commentView.getOrderComment());
        // The next state depends on whether special transport is enabled.
        setState(Settings2.getInstance().isJaldaToEnabled() ? MenuState.SELECTING_SPECIAL_TRANSPORT_REQUEST : MenuState.SELECTING_REQUIREMENTS);
    }

    private void onWorkTimeClick(View view)
    {
        if (workTimeView != null) workTimeView.confirmSelection();
    }

    private void updateDisplayingTypeForCrew()
    {
        // A bus always takes priority. SELECTING_CREW_TYPE is kept only when the previous type was
        // that state, crew group mode is on, modeSelectView is attached and a crew group is
        // selected.
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        if (type != null && type.isBus())
        {
            setDisplayingType(MenuDisplayingType.BUS_SELECTED);
        }
        else if (previousDisplayingType2 == MenuDisplayingType.SELECTING_CREW_TYPE &&
                OrderManager.getInstance().isCrewGroupMode() && modeSelectView.isAttachedToWindow() &&
                type != null && type.isCrewGroup())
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

    private void closeAddressesEdit()
    {
        // The flag makes this a no-op while it stays false, so the delayed action and the log
        // event happen once.
        if (addressesEditOpen)
        {
            addressesEditOpen = false;
            scheduleDelayedAction();
            AddressSource.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    private void onTrackListClick(View view)
    {
        if (trackListView != null)
        {
            trackListView.confirmSelection();
            AddressSource.getInstance().onAddressesEdited();
        }
    }

    // Publishes the height of the menu's bottom panels once they have been measured.
    private void updateBottomCornerHeight()
    {
        int defaultRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        boolean showAdditionalGroup = Settings2.getInstance().isJaldaToEnabled();
        boolean isCrewOrder = OrderManager.getInstance().isCrewGroupMode();
        if (displayingType == MenuDisplayingType.PRE_SCREEN)
        {
            // On the pre-screen only the address selection height is needed.
            if (menuHeight == -1) return;
            displayingTypeSubject.onNext(menuHeight + defaultRadius);
        }
        else if (UserSession.getInstance().isCompactMode())
        {
            int normalMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
            displayingTypeSubject.onNext(crewTypesPanelHeight + defaultRadius + normalMargin);
        }
        else
        {
            if (menuHeight != -1 && addressesPanelHeight != -1)
            {
                // Crew types must also be measured, but only when the service shows them.
                if (!serviceConfig.showsCrewTypes() || crewTypesPanelHeight != -1)
                {
                    // The additional group is subtracted only when special transport and crew
                    // group mode are both on. For example, 300 + 200 - 50 = 450, then + 120 crew
                    // types + 16 radius = 586.
                    int bottom = menuHeight + addressesPanelHeight - (
                            showAdditionalGroup && isCrewOrder
                            ? AnimationTypes.measureHeight(expandableButtonsView.getAdditionalGroup()) : 0);
                    displayingTypeSubject.onNext(bottom + crewTypesPanelHeight + defaultRadius);
                }
            }
        }
    }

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

    private void updateCrewTypesContainer()
    {
        if (displayingType == MenuDisplayingType.PRE_SCREEN)
        {
            // On the pre-screen the container is only touched when crewTypesView has no tag.
            if (crewTypesView.getTag() == null)
            {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
                clearContainer(R.id.crew_types_view_container);
            }
        }
        else if (!isShownInContainer(R.id.crew_types_view_container, crewTypesView) && serviceConfig.showsCrewTypes()
                && !isOverlayShown() && displayingType == MenuDisplayingType.NOTHING_SELECTED)
        {
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        else if (!serviceConfig.showsCrewTypes() || serviceConfig.getCurrentCrewTypes() != null)
        {
            AnimationTypes.collapse(crewTypesContainer);
        }
    }

    private void onOfferClick(View v)
    {
        if (modeSelectView != null)
            modeSelectView.confirmSelection();
    }

    private void openRequirementsOrPreOrder()
    {
        AddressSource src;
        String event;
        Bundle eventParams;
        // Requirements win over pre-order. When neither applies, nothing is logged.
        if (hasRequirementsToShow())
        {
            src = AddressSource.getInstance();
            event = "on_requirements_open";
            eventParams = getRequirementsEventBundle();
        }
        else if (OrderManager.getInstance().isPreOrderAllowed())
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
}
