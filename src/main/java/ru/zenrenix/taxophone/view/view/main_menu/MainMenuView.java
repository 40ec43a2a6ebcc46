/*
 * Drives the main ordering menu as a bottom sheet built from child panels. Each child panel calls
 * back into it through one of its implemented listener interfaces. Most handlers follow the same
 * order: set the menu displaying type (sometimes also the tabs-and-button type), set whether the
 * change animates, call updateView to redraw, and then tell the MainMenuListener. rebuildMenu
 * resets the child panels, creates the crew-type selector when it is needed, and returns the menu
 * to the pre-screen or nothing-selected state. The drag animator moves the sheet between
 * collapsed, expanded and main-screen states, and child-view heights are summed for layout.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import session.UserSession;

import menu.MenuDisplayingType;
import menu.MenuState;
import menu.SavedAddressType;

import analytics.AddressSource;

import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TechListItem;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DraggableLayout;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import ordering.OrderManager;

import config.ServiceConfig;

import session.SessionManager;

/**
 * Each implemented interface lets one child panel report user actions here, so all menu state
 * changes pass through this class and the fields below.
 */
public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener,
        ExpandableButtonsView.ButtonsListener, CrewTypeSelectView.CrewTypeSelectListener, MenuOptionsView.MenuOptionsListener,
        MainMenuActionsView.MainMenuCallback, JaldaToView.Listener, JaldaToMenuView.JaldaToListener,
        RatingView.Listener, DraggableLayout.DragListener, OrderPagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, PreOrderView.Listener,
        SelectRequirementsView.Listener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneToDialListener, FavoriteAddressesView.Listener, CrewGroupTypeView.Listener,
        ModeSelectView.Listener, MenuFooterView.Listener, MenuControlsView.Listener, MenuBonusView.BonusListener,
        CodeInputView.Listener, MenuStateController, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboAddressesListener, OfferView.Listener, InvoiceView.Listener,
        AmountInputView.Listener {

    /**
     * RxJava subscriptions owned by the menu; clearViews disposes them with clear(), which leaves
     * the container usable for later additions.
     */
    private final io.reactivex.disposables.CompositeDisposable callbacks = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Exposed through getHeightMeasureSubject; as a BehaviorSubject it hands each new subscriber
     * the latest value emitted, if there is one.
     */
    private final io.reactivex.subjects.BehaviorSubject<Integer> heightMeasureSubject = io.reactivex.subjects.BehaviorSubject.create();
    /**
     * May be null; every call through it in this class checks for null first.
     */
    private MainMenuListener listener;
    /**
     * Not null-checked by collapseDragAnimator, expandDragAnimator or switchToMainScreen, so it
     * must be set before any of them runs.
     */
    private MainMenuDragAnimator dragAnimator;
    /**
     * Supplies the separator height, the additional-group flag and the single hidden crew type,
     * and receives extra crew-type views from addViewToCrewTypes.
     */
    private ServiceConfig actionQueue;
    private SwipeDetector.SwipeDirection bottomSheetHelper;

    private View contentView;

    private ExpandableButtonsView bottomView;

    private CrewGroupTypeView superGroupView;

    private PreOrderView preOrderView;

    private MenuFooterView footerView;

    private MenuComboAddressesView comboAddressesView;
    private OfferView addressesView;
    private InvoiceView invoiceView;
    private OrderPagerView pagerView;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;

    private CrewTypeSelectView crewTypesView;

    private ModeSelectView modeSelectView;

    /**
     * The current menu screen, read by postRebuildIfIdle, showAddingEntranceIfNeeded,
     * validateInvoice and togglePaymentOptions to choose their branch.
     */
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType;
    /**
     * Read by setState when returning to special transport options, to decide whether that return
     * animates.
     */
    private MenuDisplayingType previousDisplayingType2;

    private InterceptableFrameLayout mainContainer;
    private AddressSelectionView mainView;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomViewContainer;

    private int menuHeight = -1;

    private boolean animationRunning;

    private boolean pendingUpdate;

    private JaldaToView bottomSheetView;

    private JaldaToMenuView jaldaToMenuView;

    private AmountInputView amountInputView;

    private MenuCommentView commentView;

    /**
     * When false, onCrewTypeSelected ignores the selection entirely: no detail pager update, no
     * redraw, no analytics.
     */
    private boolean autoExpandEnabled = true;

    /**
     * Both flags are written only by onDraggingChanged, which also derives the main container's
     * dragging state from them.
     */
    private boolean additionalGroupForced = false;
    private boolean bottomSeparatorForced = false;

    /**
     * Returns the menu to its starting state after a session or order change. It resets each child
     * panel, rebuilds or removes the crew-type selector, picks the first screen and redraws once
     * without animation.
     */
    public void rebuildMenu() {
        // Without a session the method returns before touching any view, so the menu keeps
        // whatever it showed before.
        if (SessionManager.getInstance().getCurrentSession() == null) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        UserSession userSession = UserSession.getInstance();
        // Runs before any reset below, so the pager is already in its idle order state when it is
        // reset and updated.
        showPagerOrderIdle();


        if (pagerView != null) {
            pagerView.reset();
            pagerView.updateView();
        }
        if (crewTypesView != null) {
            crewTypesView.updateView();
            crewTypesView.setTag(null);
        }
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.reset();
            crewGroupDetailPager.updateView();
        }
        // Running animations are cancelled and view tags cleared, so a half-finished height or
        // alpha change or an old marker does not carry into the rebuilt menu.
        if (bottomView != null) {
            AnimationTypes.cancelAnimation(bottomView);
            bottomView.setTag(null);
        }
        if (bottomViewContainer != null) {
            AnimationTypes.cancelAnimation(bottomViewContainer);
        }
        // In additional-order mode, the additional group is shown and the separator hidden only
        // when the config enables the group; otherwise the separator is left as it was. Outside
        // that mode the separator is always made visible.
        if (orderManager.isAdditionalOrderMode()) {
            if (actionQueue.isAdditionalGroupEnabled()) {
                bottomView.getAdditionalGroup().setVisibility(VISIBLE);
                bottomView.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            bottomView.getBottomSeparator().setVisibility(VISIBLE);
        }


        if (superGroupView != null && orderManager.isRegularOrderMode()) {
            superGroupView.setSuperGroup(null);
        }


        if (comboAddressesView != null) {
            comboAddressesView.setExpanded(false);
        }
        if (mainContainer != null) {
            mainContainer.setTag(null);
        }
        if (amountInputView != null) {
            amountInputView.reset();
        }


        // The selector is needed if the user may pick a crew type in the current mode or has crew
        // groups. For example, canSelectCrewType false and hasCrewGroups true still builds it.
        // Otherwise the container is emptied.
        if (userSession.canSelectCrewType(orderManager.isRegularOrderMode()) || userSession.hasCrewGroups()) {
            // A new selector is created only when the container is empty, so repeated rebuilds
            // keep and just refresh the selector already present.
            if (crewTypesContainer.getChildCount() == 0) {
                AnimationTypes.cancelAnimation(crewTypesContainer);
                crewTypesContainer = findViewById(ru.zenrenix.taxophone.R.id.crew_types_view_container);
                crewTypesView = new CrewTypeSelectView(getContext());
                crewTypesView.setListener(this);
                crewTypesView.updateView();
                replaceContainerView(ru.zenrenix.taxophone.R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            AnimationTypes.cancelAnimation(crewTypesContainer);
            crewTypesContainer.removeAllViews();
        }

        // The pre-screen flag alone decides the first screen: PRE_SCREEN when it is enabled,
        // NOTHING_SELECTED otherwise.
        setDisplayingType(OrderManager.getInstance().isPreScreenEnabled()
                ? MenuDisplayingType.PRE_SCREEN
                : MenuDisplayingType.NOTHING_SELECTED);
        showCrewTypesView();
        showBottomView();
        // Animation is switched off and measurements reset before updateView, so the rebuilt
        // layout is drawn at its new size without animating.
        setNeedToUseAnimation(false);
        resetMeasurements();
        updateView();
    }

    /**
     * Only sets the type and notifies the listener; unlike most handlers it does not call
     * updateView itself.
     */
    @Override
    public void onCancel() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);

        if (listener != null) {
            listener.onCancelled();
        }
    }

    public void showCrewSelection() {
        setDisplayingType(MenuDisplayingType.SELECTING_CREW);
        updateView();
    }

    @Override
    public void onCloseRequested() {
        closeCurrentPanel();
    }

    @Override
    public void setCrewTypesSelectable(boolean selectable) {
        crewTypesView.setSelectable(selectable);
    }

    @Override
    public void provideTabsAndButtonView() {
        if (listener != null) {
            listener.onTabsAndButtonViewReady(bottomView);
        }
    }

    /**
     * The selected requirement and group are cleared first, so the requirements screen opens with
     * nothing selected. setState then hides the keyboard, shows the requirements page and selects
     * tab 0.
     */
    public void showRequirementsSelection() {
        OrderManager.getInstance().setSelectedRequirement(null);
        OrderManager.getInstance().setSelectedRequirementGroup(null);
        setState(MenuState.SELECTING_REQUIREMENTS);
    }

    @Override
    public void animateCrewTypes(View view, View view2, View crewGroups, View[] crewTypeContainers, int crewType, PropertyAnimation.AnimationEndListener listener) {
        if (this.listener != null) {
            this.listener.animateCrewTypes(view, view2, crewGroups, crewTypeContainers, crewType, listener);
        }
    }

    @Override
    public void onResetRequested() {
        resetToNothingSelected();
    }

    public void addViewToCrewTypes(View view2use) {
        actionQueue.addCrewTypeView(view2use);
    }

    public void updateComment() {
        commentView.updateView();
    }

    @Override
    public void renameSavedAddress(SavedAddressType addressType, String newName) {
        if (listener != null) {
            listener.renameSavedAddress(addressType, newName);
        }
    }

    /**
     * Sets both the menu type and the tabs-and-button type to ADDING_ENTRANCE with animation,
     * redraws, and only then notifies the listener.
     */
    @Override
    public void showAddingEntrance() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        setTabsAndButtonDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
        updateView();

        if (listener != null) {
            listener.onAddingEntranceShown();
        }
    }

    public void hideCommentTrackList() {
        commentView.hideTrackList();
    }

    @Override
    public void refreshOrderOptions() {
        // Each of the three steps is independent; missing views are skipped, and the listener is
        // notified even when neither view exists.
        final ExpandableButtonsView buttonsView = bottomView;
        if (buttonsView != null) {
            buttonsView.updateView();
        }
        if (preOrderView != null) {
            preOrderView.updateView();
        }
        if (listener != null) {
            listener.onOrderOptionsRefreshed();
        }
    }

    /**
     * The current type is saved in previousDisplayingType before collapsing, so expandDragAnimator
     * can later hand control to restoreDisplayingType.
     */
    public void collapseDragAnimator() {
        previousDisplayingType = displayingType;
        // Halting any drag animation first keeps two target states from being animated at once.
        dragAnimator.stopAnimation();
        dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).t(this::hideAddressSearch);
    }

    @Override
    public void disablePagerScrolling() {
        pagerView.setScrollable(false);
    }

    @Override
    public void onDragStateChanged(boolean draggable) {
        // do nothing here
    }

    @Override
    public void closeOptions() {
        updateDisplayingTypeForCrew();
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    public void expandDragAnimator() {
        dragAnimator.stopAnimation();

        dragAnimator.animateToState(BaseDragAnimator.State.EXPANDED).t(this::restoreDisplayingType);
    }

    @Override
    public void showArrivalSuggestions() {
        setNeedToUseAnimation(true);

        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        updateView();

        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onArrivalSuggestionsShown();
        }

        // This passes a MenuState, not a MenuDisplayingType, to the buttons view.
        bottomView.setDisplayingType(MenuState.EDITING_ALL_ADDRESS);
        bottomView.updateView();
    }

    @Override
    public void switchToMainScreen() {
        if (listener != null) {
            listener.onPreScreenSwitched(false);
        }
        dragAnimator.animateToState(BaseDragAnimator.State.MAIN_SCREEN).t(this::resetMainScreen);

        final AddressSource addressSource = AddressSource.getInstance();
        Bundle args = new Bundle();
        // The event is logged with an empty Bundle, so only its name is recorded.
        addressSource.logEvent("on_pre_screen_switch", args);
    }

    @Override
    public void showBonusSelect() {
        setDisplayingType(MenuDisplayingType.BONUS_SELECT);
        updateView();
    }

    @Override
    public void onAmountConfirmed() {
        if (amountInputView != null && amountInputView.hasValue()) {
            applyAmount(amountInputView.getValue());
        }
        // The reset runs in every case, so confirming with no value simply closes the amount
        // screen.
        MenuDisplayingType temp = MenuDisplayingType.NOTHING_SELECTED;
        setTabsAndButtonDisplayingType(temp);
        setDisplayingType(temp);
        updateView();
    }

    @Override
    public void toggleOffer() {
        if (addressesView != null) {
            if (addressesView.isExpanded()) {
                addressesView.collapse();
            } else {
                addressesView.expand();
            }
        }
    }

    @Override
    public void setAutoExpandEnabled(boolean autoExpand) {
        autoExpandEnabled = autoExpand;
    }

    public void collapsePager() {
        if (pagerView != null) {
            pagerView.collapse();
        }
    }

    @Override
    public void onTransportItemSelected(TechListItem newItem) {
        footerView.setTransportItem(newItem);
    }

    @Override
    public boolean canProceed() {
        int orderState = bottomSheetView.getErrorCode();
        if (orderState != -1) {
            showCancelErrorDialog(orderState);
        }

        return orderState == -1;
    }

    @Override
    public void showAddingEntranceIfNeeded() {
        if (displayingType != MenuDisplayingType.ADDING_ENTRANCE) {
            setDisplayingType(MenuDisplayingType.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            updateView();
        }
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        if (autoExpandEnabled) {
            crewGroupDetailPager.setSelectedCrewType(crewType);

            setDisplayingType(MenuDisplayingType.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            updateView();

            final AddressSource addressSource = AddressSource.getInstance();
            addressSource.logCrewTypeOpened();
        }
    }

    public void hideInvoiceRequest() {
        if (invoiceView != null) {
            invoiceView.hide();
        }
    }

    public void hideCommentTrackListPanel() {
        commentView.hideTrackList();
    }

    @Override
    public void onCrewTypeChanged() {
        if (listener != null) {
            listener.onCrewTypeUpdated();
        }

        CrewType crewType = UserSession.getInstance().getSelectedCrewType();
        if (modeSelectView != null && crewType != null && crewType.hasModes()) {
            modeSelectView.setCrewType(crewType);
            if (mainView != null) {
                mainView.updateModeView();
            }
        }
        // The tabs-and-button panel is shown only for crew types that do not hide it
        if (crewType == null || crewType.hidesBottomPanel()) {
            // The height checks make each branch run only on a real change. Hiding acts only while
            // the panel has height, and showing only while it has none, so repeated calls do not
            // keep resizing the container.
            if (bottomView.getHeight() > 0) {
                final int separatorHeight = actionQueue.getSeparatorHeight();

                AnimationTypes.cancelAnimation(bottomViewContainer);
                AnimationTypes.hideView(bottomView);
                // Hiding grows the main container by one separator height. For example, measured
                // 400 with separator 2 gives 402.
                AnimationTypes.setHeight(mainContainer, mainContainer.getMeasuredHeight() + separatorHeight);

                bottomView.getBottomSeparator().setAlpha(0.f);
                bottomView.getBottomSeparator().setVisibility(GONE);
            }
        } else {
            // getHeight reflects the last layout pass, so this branch follows the height from that
            // pass, not the visibility flag.
            if (bottomView.getHeight() == 0) {
                final int separatorHeight = actionQueue.getSeparatorHeight();
                bottomView.setVisibility(VISIBLE);
                bottomView.getBottomSeparator().setAlpha(1.f);
                bottomView.getBottomSeparator().setVisibility(VISIBLE);

                AnimationTypes.cancelAnimation(bottomViewContainer);
                AnimationTypes.cancelAnimation(bottomView);
                // Showing undoes the growth from the hide branch: 402 minus separator 2 returns to
                // 400.
                AnimationTypes.setHeight(mainContainer, mainContainer.getMeasuredHeight() - separatorHeight);

                replaceContainerView(ru.zenrenix.taxophone.R.id.bottom_view_container, bottomView);
            }
        }
    }

    public void resetState() {
        setState(MenuState.NOTHING_SELECTED);
    }

    @Override
    public void onJaldaToCancelled() {
        updateDisplayingTypeForCrew();
        setNeedToUseAnimation(true);
        updateView();

        if (OrderManager.getInstance().getJaldaToRequest() != null) {
            OrderManager.getInstance().getJaldaToRequest().setSelectedItem(null);
        }
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    @Override
    public void refreshCrewTypes() {
        if (listener != null) {
            listener.onCrewTypesRefreshRequested();
        }
        if (crewTypesView != null) {
            crewTypesView.reload();
        }
    }

    @Override
    public void onDraggingChanged(boolean additionalGroup, boolean shouldShowSeparator) {
        additionalGroupForced = additionalGroup;
        bottomSeparatorForced = shouldShowSeparator;

        setMainContainerDraggingState(shouldShowSeparator || additionalGroup);
    }

    @Override
    public void handleAction(String source) {
        if (listener != null) {
            listener.handleAction(source);
        }
    }

    @Override
    public void onOptionsDismissed() {
        updateDisplayingTypeForCrew();
        setNeedToUseAnimation(true);
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

    @Override
    public void onCallRequested() {
        if (listener != null) {
            listener.onCallRequested();
        }
    }

    @Override
    public void onCloseClicked() {
        closeMenu();
    }

    /**
     * Acts only while mainView exists and the menu is idle or picking an address: a null type,
     * nothing selected, or departure or arrival selection. Any other screen is left as it is.
     */
    public void postRebuildIfIdle(final boolean useAnimation) {
        FrameLayout view = mainView;
        if (view != null) {
            MenuDisplayingType type = displayingType;
            if (type == null || type == MenuDisplayingType.NOTHING_SELECTED
                    || type == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                    || type == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                // View.post runs the lambda later on the UI thread, after the current pass; the
                // flag is captured from the call.
                view.post(() -> setOrderPanelVisible(useAnimation));
            }
        }
    }

    @Override
    public void setState(MenuState newState) {
        setNeedToUseAnimation(true);
        switch (newState) {
            case NOTHING_SELECTED:
                resetToNothingSelected();
                return;

            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                updateView();
                // The tab is chosen after updateView has redrawn. Tabs are 1 for payment, 0 for
                // requirements and 2 for pre-order time.
                preOrderView.setSelectedTab(1);
                logPaymentOptionsOpen();
                return;

            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                pagerView.showRequirementsPage();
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
                pagerView.showPreOrderPage();
                if (OrderManager.getInstance().isRegularOrderMode() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().regularModePage);
                }

                else if (OrderManager.getInstance().isAdditionalOrderMode() && pagerView != null) {
                    pagerView.setSelectedPage(pagerView.getPagerAdapter().additionalModePage);
                }

                else if (pagerView != null) {
                    // When neither mode applies, page 1 is the page left selected.
                    pagerView.setSelectedPage(1);
                }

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

            // Both states show the payment options screen, unlike showCodeInput and
            // showBonusSelect, which use the CODE_INPUT and BONUS_SELECT types.
            case CODE_INPUT:
            case BONUS_SELECT:
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                break;

            case ADDING_PHONE:
                setDisplayingType(MenuDisplayingType.ADDING_PHONE);
                break;

            case BUS_SELECTED:
                setDisplayingType(MenuDisplayingType.BUS_SELECTED);
                break;

            default:
                return;
        }
        updateView();
    }

    /**
     * Clears the three main child views, then disposes every subscription held in callbacks.
     */
    public void clearViews() {
        if (bottomView != null) {
            bottomView.clearViews();
        }
        if (pagerView != null) {
            pagerView.clearViews();
        }
        if (crewTypesView != null) {
            crewTypesView.clearViews();
        }

        callbacks.clear();
    }

    @Override
    public void showCodeInput() {
        setDisplayingType(MenuDisplayingType.CODE_INPUT);
        updateView();
    }

    @Override
    public boolean validateInvoice() {
        if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            return invoiceView.isValid();
        } else {
            return true;
        }
    }

    /**
     * Sums measured heights from the last measure pass, and missing views add 0. For example,
     * mainView 300 and bottomView 120 with the other two absent give 420.
     */
    public int getChildViewsHeight() {
        int height = 0;
        if (mainView != null) {
            height += mainView.getMeasuredHeight();
        }
        if (bottomView != null) {
            height += bottomView.getMeasuredHeight();
        }
        if (crewTypesView != null) {
            height += crewTypesView.getMeasuredHeight();
        }
        if (bottomContainer != null) {
            height += bottomContainer.getMeasuredHeight();
        }

        return height;
    }

    /**
     * Returns the selector's original height, not its current one, and 0 when no selector has been
     * built.
     */
    public int getCrewTypeViewHeight() {
        int crewTypeViewHeight = 0;
        if (crewTypesView != null) {
            crewTypeViewHeight = crewTypesView.getViewOriginalHeight();
        }
        return crewTypeViewHeight;
    }

    public MenuDisplayingType getDisplayingType() {
        return displayingType;
    }

    public io.reactivex.subjects.BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightMeasureSubject;
    }

    /**
     * Returns 0.0 when there is no invoice view.
     */
    public double getInvoiceRequestValue() {
        return invoiceView != null ? invoiceView.getValue() : 0.0;
    }

    /**
     * Same four views as getChildViewsHeight, but each height comes from
     * AnimationTypes.getViewHeight instead of the last measurement. The local variable shadows the
     * menuHeight field, which is left unchanged.
     */
    public int getMenuHeight() {
        int menuHeight = 0;
        if (mainView != null) {
            menuHeight += AnimationTypes.getViewHeight(mainView);
        }
        if (bottomView != null) {
            menuHeight += AnimationTypes.getViewHeight(bottomView);
        }
        if (crewTypesView != null) {
            menuHeight += AnimationTypes.getViewHeight(crewTypesView);
        }
        if (bottomContainer != null) {
            menuHeight += AnimationTypes.getViewHeight(bottomContainer);
        }

        return menuHeight;
    }

    /**
     * Returns the same view as getTabsAndButtonView, typed as a plain View.
     */
    public View getMenuTabsAndButtonView() {
        return bottomView;
    }

    public CrewType getSingleHiddenCrewType() {
        return actionQueue.getSingleHiddenCrewType();
    }

    public ExpandableButtonsView getTabsAndButtonView() {
        return bottomView;
    }

    @Override
    public void onBackClicked() {
        if (OrderManager.getInstance().isRegularOrderMode()) {
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            updateView();
        } else {
            // Only an AppCompatActivity context receives the back press; with any other context
            // the click does nothing.
            Context context = getContext();
            if (context instanceof AppCompatActivity) {
                ((AppCompatActivity) context).onBackPressed();
            }
        }
    }

    @Override
    public void updatePreOrderView() {
        if (preOrderView != null) {
            preOrderView.updateView();
        }
    }

    @Override
    public void togglePaymentOptions() {
        if (OrderManager.getInstance().isRegularOrderMode() && pagerView != null) {
            // Opening selects the payment page, sets both types and redraws.
            // Closing resets both types to nothing selected and redraws. Outside regular order
            // mode, or without a pager, nothing happens.
            if (displayingType != MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentOptionsPage);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
                updateView();
            } else {
                MenuDisplayingType temp = MenuDisplayingType.NOTHING_SELECTED;
                setTabsAndButtonDisplayingType(temp);
                setDisplayingType(temp);
                updateView();
            }
        }
    }

    @Override
    public void resetToNothingSelected() {
        updateDisplayingTypeForCrew();
        updateView();
        if (listener != null) {
            listener.onDisplayingTypeReset();
        }
    }

}
