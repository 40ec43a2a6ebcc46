package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import analytics.AddressSource;
import app.animation.AnimationQueueRunner;
import settings.Settings2;
import hints.HintsController;
import menu.MenuDisplayingType;
import menu.MenuState;
import model.ActiveOrder;
import ordering.OrderManager;
import app.jaldato.view.FavoriteAddressesView;
import panels.InfoView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;
import app.payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.base.AnimationCallbacks;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import session.UserSession;
import settings.RemoteSettings;
import trip.RideStatus;
import trip.TopAction;

/**
 * Основной класс для отображения главного меню.
 * <p>
 * Главное меню является контейнером для View-компонентов меню и осуществляет их взаимодействие между собой.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener, ExpandableButtonsView.ExpandableButtonsListener, CrewTypeSelectView.CrewTypeSelectListener, MenuOptionsView.MenuOptionsListener, MainMenuView.MainMenuListener, JaldaToView.JaldaToViewListener, JaldaToMenuView.JaldaToListener, RatingView.RatingListener, AnimationCallbacks.AnimationListener, OrderPagerView.OrderPagerListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, PreOrderView.PreOrderViewListener, SelectRequirementsView.SelectRequirementsListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.PhoneToDialListener, FavoriteAddressesView.FavoriteAddressesListener, CrewGroupTypeView.CrewGroupTypeListener, ModeSelectView.ModeSelectListener, MenuFooterView.FooterListener, MenuControlsView.ControlsListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener, MainMenuCallback, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener, OfferView.OfferListener, InvoiceView.InvoiceListener, PartnerView.PartnerListener {
    private InfoView infoView;
    private MenuFooterView workTimeView;
    private ModeSelectView activeDetailsPresenter;
    private CrewGroupDetailInfoPagerView crewGroupDetailInfoPagerView;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
    private SelectRequirementsView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private OfferView offerView;
    private InvoiceView invoiceView;
    private PartnerView auctionView;
    private MainMenuDragAnimator dragAnimator;
    private AnimationQueueRunner actionQueue;
    private HintsController hintsController;
    private MenuListener listener;
    private MenuDisplayingType displayingType;
    private boolean dragStarted;
    private MenuDisplayingType previousDisplayingType2;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private boolean addingFromTrack;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomViewContainer;
    private SwipeDetector.Callback swipeCallback;
    private AddressSelectionView mainView;
    private boolean returnToPreScreen;
    private ExpandableButtonsView bottomView;
    private boolean menuHidden;
    private MenuControlsView bonusPanel;
    private CrewTypeSelectView crewTypesView;
    private CrewGroupTypeView superGroupView;
    private JaldaToView addressesView;
    private boolean layoutReady;
    private JaldaToMenuView jaldaToMenuView;
    private boolean keyboardVisible;
    private RatingView ratingView;
    private FavoriteAddressesView favoriteAddressesView;
    private boolean firstShow = true;
    private boolean animationsAllowed = true;
    private boolean bottomEnabled = true;
    private boolean bottomSeparatorForced = false;
    private boolean bonusPanelForced = false;

    /**
     * Обрабатывает нажатие «Назад».
     *
     * @return true, если нажатие обработано одним из компонентов меню.
     */
    public boolean handleBackPressed() {
        // Children are asked in a fixed order and the first one that consumes the press wins, so
        // moving a check changes which panel closes first. The two address edit states are handled
        // before any child view.
        MenuDisplayingType currentType = displayingType;
        // Leaving full address entry goes back to the suggested list rather than the main screen,
        // and the listener hears that address selection closed.
        if (currentType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
            applyPendingLayout();
            if (listener != null) listener.onAddressSelectionClosed();
            return true;
        }
        if (currentType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
            applyPendingLayout();
            if (listener != null) listener.onAddressSelectionClosed();
            return true;
        }
        if (superGroupView != null && superGroupView.onBackPressed()) {
            return true;
        }
        if (crewGroupDetailInfoPagerView != null && crewGroupDetailInfoPagerView.onBackPressed()) {
            return true;
        }
        if (addressesView != null && addressesView.onBackPressed()) {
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
        if (requirementsView != null && requirementsView.onBackPressed()) {
            return true;
        }
        if (trackListView != null && trackListView.onBackPressed()) {
            AddressSource.getInstance().logTrackListClosed();
            return true;
        }
        if (activeDetailsPresenter != null && activeDetailsPresenter.onBackPressed()) {
            return true;
        }
        // commentView.onBackPressed() runs before the mixed mode and comment checks. If those
        // checks fail, the press still falls through to the views below.
        if (commentView != null && commentView.onBackPressed() && Settings2.getInstance().isMixedMode()
                && OrderManager.getInstance().hasComment()) {
            return true;
        }
        if (favoriteAddressesView != null && favoriteAddressesView.onBackPressed()) {
            return true;
        }
        if (bonusPanel != null && bonusPanel.onBackPressed()) {
            return true;
        }
        if (codeInputView != null && codeInputView.onBackPressed()) {
            return true;
        }
        if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        }
        if (comboAddressesView != null && comboAddressesView.onBackPressed()) {
            setNeedToUseAnimation(true);
            return true;
        }
        if (offerView != null && offerView.onBackPressed()) {
            return true;
        }
        // A detached invoice or auction view must not consume the press, so attachment is checked
        // before delegating.
        if (invoiceView != null && invoiceView.isAttachedToWindow() && invoiceView.onBackPressed()) {
            // Closing the invoice always returns to the payment options state.
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            refreshState();
            return true;
        }
        if (auctionView != null && auctionView.isAttachedToWindow() && auctionView.onBackPressed()) {
            // With pre-order enabled, closing the auction resets to NOTHING_SELECTED. Otherwise it
            // restores the state saved before the auction.
            setDisplayingType(OrderManager.getInstance().isPreOrderEnabled() ? MenuDisplayingType.NOTHING_SELECTED : previousDisplayingType2);
            refreshState();
            return true;
        }
        return false;
    }

    @Override
    public void setConfirmEnabled(boolean isEnabled) {
        if (bottomView != null)
            bottomView.setFooterButtonState(isEnabled);
    }

    @Override
    public boolean isAuctionReady() {
        // Any state other than AUCTION counts as ready, so the auction view is consulted only
        // while it is displayed.
        if (displayingType != MenuDisplayingType.AUCTION) return true;
        return auctionView.isReady();
    }

    @Override
    public void refreshState() {
        // Nothing is refreshed while detached, and the order of the steps below is kept as is.
        if (!isViewAttached()) return;
        if (bottomView != null) {
            bottomView.updateButtons(true);
        }
        updateCrewTypesContainer();
        applyDisplayingType();
        updatePagerVisibility();
        showBottomViewForState();
        refreshAllViews();
        // The flag is cleared before notifying, so one drag produces a single height notification.
        if (dragStarted) {
            dragStarted = false;
            notifyMenuHeightChanged();
        }
        refreshRequirements();
        if (crewTypesView != null) {
            crewTypesView.updateSelection();
        }
    }

    /**
     * True only outside both the pre-screen and full address entry.
     */
    public boolean isNotSelectingAddress() {
        return !isPreScreenMode() && !isSelectingAddressEdit();
    }

    public void dismissCrewTypes() {
        if (crewTypesView != null) crewTypesView.dismiss();
    }

    @Override
    public void setFooterEnabled(boolean isEnabled) {
        bottomView.setFooterButtonState(!isEnabled);
    }

    public boolean isAtTopPosition() {
        return dragAnimator.getPosition() == BaseDragAnimator.Position.TOP_POSITION;
    }

    public void collapseBottomSheet() {
        if (auctionView != null) {
            auctionView.collapse();
        }
    }

    @Override
    public void updateWorkTime() {
        workTimeView.refreshWorkTime();
    }

    public boolean isSelectingFromSuggested() {
        // Covers the suggested-address lists and the crew, requirements and payment tabs. Full
        // address entry is not included.
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED || displayingType == MenuDisplayingType.SELECTING_CREW_TYPE || displayingType == MenuDisplayingType.SELECTING_REQUIREMENTS || displayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Обновляет состояние боттом-шита при выборе автобуса.
     */
    public void showBusSelectedLayout() {
        // Rebuilds the sheet for the bus layout. The bottom view is shrunk to one normal_margin
        // and hidden, leaving only the crew types and the main view visible.
        if (bottomContainer.getVisibility() != VISIBLE) bottomContainer.setVisibility(VISIBLE);

        // The crew types view is added only if the queue reports it shown and it is not already in
        // the container, so it is never added twice.
        if (actionQueue.isCrewTypesShown() && !hasViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
            addViewToContainer(R.id.crew_types_view_container, crewTypesView);
        }

        mainContainer.removeAllViews();
        AnimationTypes.clearContainer(mainContainer);
        final int bottomViewHeight = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
        AnimationTypes.setViewHeight(bottomViewContainer, bottomViewHeight);
        AnimationTypes.setViewHeight(bottomView, bottomViewHeight);
        bottomView.setVisibility(INVISIBLE);

        // The additional group is collapsed and measured while GONE. Its height is then fixed to
        // that measurement.
        bottomView.getAdditionalGroup().setVisibility(View.GONE);
        bottomView.getAdditionalGroup().setAlpha(1F);
        bottomView.setExpanded(false);
        final int additionalGroupHeight = AnimationTypes.measureHeight(bottomView.getAdditionalGroup());
        AnimationTypes.setViewHeight(bottomView.getAdditionalGroup(), additionalGroupHeight);

        if (actionQueue.isCrewTypesShown()) {
            crewTypesView.animate().alpha(1F).setDuration(150L).start();
            // Taking the maximum keeps the list from shrinking below its original height when
            // measuring it returns less.
            final int crewTypesHeight = Math.max(AnimationTypes.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
            AnimationTypes.setViewHeight(crewTypesView, crewTypesHeight);
        }

        actionQueue.setDisplayState(MenuDisplayingType.BUS_SELECTED);

        // The top panel is only made transparent here. Its visibility is left unchanged.
        topContainer.setAlpha(0F);

        this.crewTypesView.resetScroll();

        // 250 ms is later than the 150 ms crew types fade above, so onBusLayoutShown runs after
        // the fade ends.
        this.crewTypesView.postDelayed(this::onBusLayoutShown, 250L);

        dragAnimator.moveToPosition(BaseDragAnimator.Position.MAIN_POSITION);


        this.bottomView.refreshState();
        this.setDisplayingType(MenuDisplayingType.BUS_SELECTED);
        this.setTabsAndButtonDisplayingType(MenuDisplayingType.BUS_SELECTED);
        this.mainView.setAlpha(1F);

        this.bottomView.setAlpha(1F);
        this.crewTypesView.setAlpha(1F);
        this.bottomView.getBottomSeparator().setAlpha(1F);

        this.setMainContainerDraggingState(true);
        if (listener != null) {
            listener.onBusSelectedShown();
        }
        // Leaves the bus layout with no forced separator or bonus panel, and with the bottom view
        // disabled.
        this.bottomSeparatorForced = false;
        this.bonusPanelForced = false;
        this.bottomEnabled = false;
    }

    /**
     * Вызывается при редактировании адреса отправления.
     */
    @Override
    public void onDepartureEdit() {
        // Animation is switched on before refreshState so the change to the departure list is
        // animated.
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshState();
        if (comboAddressesView != null)
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);

        if (listener != null) listener.onDepartureEditStarted();
    }

    /**
     * Возвращает главное меню к пре-скрину.
     */
    @Override
    public void resetToMainScreen() {
        // The return flag is consumed once. Later calls only disable the bottom view.
        if (returnToPreScreen) {
            returnToPreScreen = false;
            dragAnimator.moveToPosition(BaseDragAnimator.Position.PRE_POSITION);
            AnimationTypes.clearContainer(mainContainer);
            // The pre-screen is added and shown only if it is missing. The bottom and crew types
            // views are removed so the pre-screen stands alone.
            if (!hasViewInContainer(R.id.main_view_container, preScreenView)) {
                addViewToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(VISIBLE);
            }
            if (preScreenView.getAlpha() != 1F) preScreenView.animate().alpha(1F).setDuration(150L).start();
            if (hasViewInContainer(R.id.bottom_view_container, bottomView)) removeViewFromContainer(R.id.bottom_view_container);
            if (hasViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                removeViewFromContainer(R.id.crew_types_view_container);
            }
            dragAnimator.setNextState(BaseDragAnimator.State.PRE_SCREEN);
        }
        // This runs whether or not the return flag was set.
        bottomEnabled = false;
    }

    @Override
    public void togglePreOrderTime() {
        // Does nothing unless pre-order is enabled and the pager exists.
        if (!OrderManager.getInstance().isPreOrderEnabled()) return;

        if (pagerView == null) return;

        // Acts as a toggle. Opening locks dragging and skips refreshState. Closing goes back to
        // NOTHING_SELECTED with a full refresh.
        if (displayingType != MenuDisplayingType.SELECTING_PRE_ORDER_TIME) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().preOrderPage);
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
        return displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS
                || displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                || dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION;
    }

    @Override
    public void openPaymentOptions() {
        applyMenuState(MenuState.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * Обработчик выбора шаблона на пре-скрине.
     */
    @Override
    public void onPreScreenSelected(RideStatus templateStatus, boolean showMap) {
        ActiveOrder orderInfo = OrderManager.getInstance().getOrderInfo();
        // The template status is applied only when both the order and the status exist. A null
        // status leaves the current one unchanged.
        if (orderInfo != null && templateStatus != null) {
            orderInfo.setRideStatus(templateStatus);
        }
        if (showMap) {
            AddressSource.getInstance().logMapShown();
        }

        // The event is logged with an empty bundle.
        Bundle eventData = new Bundle();
        AddressSource.getInstance().logEvent("on_pre_screen_template_click",
                eventData);

        // После выбора шаблона переходим на Main Screen.
        dragAnimator.setNextState(BaseDragAnimator.State.MAIN_SCREEN).startAnimation(() -> onTemplateSelectedAnimationEnd());
        // The top panel is hidden at once, without waiting for the animation to finish.
        topContainer.setVisibility(View.GONE);
    }

    @Override
    public void onExpandedRequested() {
        dragAnimator.setNextState(BaseDragAnimator.State.EXPANDED).startAnimation(() -> onExpandAnimationEnd());
    }

    public boolean isSelectingAddressEdit() {
        return displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS || displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS;
    }

    public void dismissPhoneToDial() {
        if (phoneToDialView != null) phoneToDialView.dismiss();
    }

    /**
     * Вызывается при переключении страниц pagerView.<br>Переводит главное меню в нужное состояние.
     */
    @Override
    public void onPagerPageSelected(final int position) {
        // Tab indices passed to preOrderView: 0 is requirements, 1 is payment, 2 is pre-order.
        if (position == pagerView.getPagerAdapter().paymentPage) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            logPaymentOptionsOpen();
            if (preOrderView != null) preOrderView.setSelectedTab(1);

            // With no payment methods, dragging is locked on the payment page.
            if (!PaymentManager.getInstance().hasPaymentMethods()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }

        } else if (position == pagerView.getPagerAdapter().requirementsPage) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            openRequirementsOrPreOrder();
            if (preOrderView != null) preOrderView.setSelectedTab(0);

            // Dragging is unlocked here only when the remote settings are disabled. Otherwise the
            // current dragging state is kept.
            if (!RemoteSettings.getInstance().isEnabled()) {
                setMainContainerDraggingState(true);
            }

        } else if (position == pagerView.getPagerAdapter().preOrderPage && OrderManager.getInstance().isPreOrderEnabled()) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
            setDisplayingType(MenuDisplayingType.SELECTING_PRE_ORDER_TIME);
            if (preOrderView != null) preOrderView.setSelectedTab(2);

            setMainContainerDraggingState(false);
            trackPreOrderOpen();
        }
        bottomView.refreshState();
    }

    @Override
    public void onStopAddFromTrack() {
        // The flag makes applyPendingLayout return to the all-addresses list instead of the main
        // screen. It is not cleared in this file.
        addingFromTrack = true;
        OrderManager.getInstance().getOrderInfo().setActiveStop(null);
        // Targets the last stop: with 3 stops the index becomes 2.
        int stopIndex = OrderManager.getInstance().getOrderInfo().getStopCount();
        OrderManager.getInstance().setStopIndex(stopIndex - 1);
        onArrivalEdit();

        AddressSource.getInstance().logStopAddedFromTrack();
        AddressSource.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    @Override
    public void onLayoutReady(int menuHeight) {
        // Both heights are set on the animator before the listener is checked, so they are updated
        // even without a listener.
        dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());

        if (listener != null) {
            if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                applyPreScreenHeight(menuHeight, mainContainer);
            }
            // Posting to the pre-screen's queue applies the height after the current layout pass.
            preScreenView.post(() -> setMenuHeight(menuHeight));
        }
    }

    /**
     * Возвращает меню из выбора адреса: к списку адресов при добавлении остановки из трека,
     * иначе к главному экрану.
     */
    public void applyPendingLayout() {
        if (addingFromTrack) {
            topContainer.setVisibility(View.VISIBLE);

            // The first main view child and the bottom view are made transparent before expanding.
            // showEditingAllAddress then brings in the address list once the animation ends.
            View firstChild = mainContainer.getChildAt(0);
            if (firstChild != null) {
                firstChild.setAlpha(0f);
            }
            bottomView.setAlpha(0f);

            dragAnimator.setNextState(BaseDragAnimator.State.EXPANDED)
                    .startAnimation(() -> showEditingAllAddress());
        } else {
            topContainer.setVisibility(View.GONE);
            setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            AnimationTypes.clearContainer(mainContainer);
            AnimationTypes.clearContainer(bottomViewContainer);
            AnimationTypes.clearContainer(crewTypesContainer);
            // Animation is turned off before refreshState so the reset state is applied without
            // animating.
            setNeedToUseAnimation(false);
            refreshState();
            // The additional group is cleared only when a route and additional services both
            // exist.
            if (OrderManager.getInstance().hasRoute() && OrderManager.getInstance().hasAdditionalServices()) {
                AnimationTypes.clearContainer(bottomView.getAdditionalGroup());
            }
            dragAnimator.setNextState(BaseDragAnimator.State.MAIN_SCREEN)
                    .startAnimation(() -> restoreMainPosition());
        }
    }

    /**
     * Передаёт анимацию слушателю, если предыдущим состоянием не был выбор автобуса.
     */
    @Override
    public void animateViews(View viewToAnimate, View viewToHide, View viewToShow, View[] viewsToHide, int newParentContainerId, int newParentPosition, PropertyAnimation.AnimationEndListener onEndListener) {
        // Animations are dropped entirely while the previous state was BUS_SELECTED. The end
        // listener is then never called from here.
        if (listener != null && previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED) {
            listener.animateViews(viewToAnimate, viewToHide, viewToShow, viewsToHide, newParentContainerId, newParentPosition, onEndListener);
        }
    }

    public void handleTopAction(TopAction action) {
        if (action == null) return;
        if (action == TopAction.DEPARTURE) {
            onDepartureEdit();
        } else if (action == TopAction.ARRIVAL) {
            onArrivalEdit();
        } else {
            OrderManager.getInstance().setStopIndex(action.getStopIndex());
            refreshOrderStop();
        }
    }

    @Override
    public void refreshBottomViews() {
        if (bottomView != null) {
            bottomView.refreshState();
        }
        if (preOrderView != null) {
            preOrderView.refreshState();
        }
    }

    @Override
    public void onCrewTypeChanged() {
        Settings2 settings = Settings2.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        UserSession userSession = UserSession.getInstance();

        initRequirementsView();
        initPreOrderView();

        if (bottomView != null) {
            bottomView.setUseAnimation(true);
            bottomView.refreshState();
        }
        CrewType selectedCrewType = userSession.getSelectedCrewType();
        if (mainView != null) {
            mainView.setNeedAnimation(true);
            // These crew types reset the entered addresses.
            if (selectedCrewType != null && (selectedCrewType.isDelivery() || selectedCrewType.isMultiMode() || selectedCrewType.isShuttle() || selectedCrewType.isAuction() || selectedCrewType.isCargo())) {
                mainView.resetAddresses();
                mainView.refreshState();
            }
        }
        if (listener != null)
            listener.onCrewTypeUpdated();

        if (pagerView != null)
            pagerView.refreshPages();

        if (settings.isMixedMode()) {
            addressesView.refreshAddresses();
            // In mixed mode the address selection is refreshed, except during full address entry.
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {

                if (bottomView != null) {
                    bottomView.setUseAnimation(true);
                }
                refreshAddressSelection();
            }
        }


        if (selectedCrewType != null && (selectedCrewType.isDelivery() || selectedCrewType.isMultiMode())) {
            // A delivery or multi-mode type refreshes the addresses unless an address is being
            // edited. In BUS_SELECTED this also requires a shuttle type.
            if (displayingType != MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS && (displayingType != MenuDisplayingType.BUS_SELECTED || selectedCrewType.isShuttle()) && displayingType != MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                refreshAddressSelection();
            }
        }
        if (activeDetailsPresenter != null && selectedCrewType != null && selectedCrewType.isMultiMode()) {
            activeDetailsPresenter.setCrewType(selectedCrewType);
        }
        if (selectedCrewType != null && selectedCrewType.isBus()) {
            // Switching to the bus layout happens only from NOTHING_SELECTED or SELECTING_CREW,
            // for a non super group type, outside mixed mode. The listener hears it only when the
            // previous state was not already BUS_SELECTED.
            if ((displayingType == MenuDisplayingType.NOTHING_SELECTED || displayingType == MenuDisplayingType.SELECTING_CREW) && !selectedCrewType.isSuperGroup() && !settings.isMixedMode()) {
                applyMenuState(MenuState.BUS_SELECTED);

                if (listener != null) {
                    if (previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED) {
                        listener.onBusSelected();
                    }
                }
            }
        } else if (selectedCrewType != null && !selectedCrewType.isBus() && !selectedCrewType.isSuperGroup() && !selectedCrewType.isAuction() && (displayingType == MenuDisplayingType.BUS_SELECTED) && !settings.isMixedMode()) {
            applyMenuState(MenuState.NOTHING_SELECTED);
        }

        if (superGroupView != null && ((selectedCrewType != null && !selectedCrewType.isMultiMode() && !selectedCrewType.isDelivery()) || (selectedCrewType != null && selectedCrewType.isSuperGroup()))) {
            // From here selectedCrewType holds the super group, and it may be null. The multi-mode
            // check below tests that group.
            selectedCrewType = userSession.getSuperGroup(selectedCrewType);
            superGroupView.setSuperGroup(selectedCrewType);

            // Crew type selection opens only with pre-order enabled, outside mixed mode, and when
            // the group has crew types.
            if (orderManager.isPreOrderEnabled() && !settings.isMixedMode() && selectedCrewType != null && !userSession.getGroupCrewTypes(selectedCrewType).isEmpty()) {
                applyMenuState(MenuState.SELECTING_CREW_TYPE);
            }
        }

        if (bonusPanel != null) {
            bonusPanel.setSelectable(false);
            bonusPanel.refreshControls();
        }

        // Multi-mode returns early. It skips the animation flag and the bottom child visibility
        // update below.
        if (activeDetailsPresenter != null && selectedCrewType != null && selectedCrewType.isMultiMode()) {
            activeDetailsPresenter.setCrewType(selectedCrewType);
            if (mainView != null) mainView.updateLayout();
            return;
        }

        if (mainView != null) {
            mainView.updateLayout();
        }
        setNeedToUseAnimation(true);
        // Expects bottomContainer to hold at least one child. INVISIBLE keeps its space in the
        // layout.
        bottomContainer.getChildAt(0).setVisibility(isDisplayingInteractive() ? VISIBLE : INVISIBLE);
    }


    public void refreshSubViews() {
        // The detail pager is not reset while a crew type is being chosen or in mixed mode, so the
        // page the user is viewing is kept.
        if (crewGroupDetailInfoPagerView != null && displayingType != MenuDisplayingType.SELECTING_CREW_TYPE && !Settings2.getInstance().isMixedMode()) {
            crewGroupDetailInfoPagerView.resetPage();
            crewGroupDetailInfoPagerView.refreshState();
        }
        if (crewTypesView != null) {
            crewTypesView.refreshState();
        }
        if (bottomView != null) {
            bottomView.resetButtons();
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
        setDisplayingType(MenuDisplayingType.ADDING_COMMENT);
        refreshState();
    }


    public void updateMainHeight() {
        if (mainView != null) {
            mainView.updateHeight();
        }
    }


    @Override
    public void onTipsChanged(double newTip) {
        if (auctionView == null) return;
        // Only an exact zero turns tips off and zeroes the amount. Any other value, including a
        // negative one, enables tips with that amount.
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
        dragAnimator.setNextState(BaseDragAnimator.State.COLLAPSE).startAnimation(() -> hideTopPanel());
    }
}
