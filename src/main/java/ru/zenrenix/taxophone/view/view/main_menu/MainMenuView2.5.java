package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Queue;

import analytics.AddressSource;
import app.animation.AnimationQueueRunner;
import app.animation.AnimationStep;
import component.AppComponent;
import config.ServiceConfig;
import converter.GpsConverter;
import gps.GpsProvider;
import logging.AppLogger;
import menu.MenuDisplayingType;
import ordering.OrderManager;
import session.UserSession;
import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import jaldato.JaldaToMainView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.base.TouchInterceptor;

/**
 * Hosts the main menu subviews and implements their listener interfaces. It swaps content in
 * R.id.main_view_container and positions the drag animator for each screen.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener,
        ExpandableButtonsView.ExpandableButtonsListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        MenuOptionsView.MenuOptionsListener,
        MainMenuView.MainMenuListener,
        JaldaToView.Listener,
        JaldaToMenuView.JaldaToListener,
        RatingView.Listener,
        TouchInterceptor.Listener,
        OrderPagerView.PagerListener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        PreOrderView.Listener,
        SelectRequirementsView.Listener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialView.PhoneListener,
        FavoriteAddressesView.Listener,
        CrewGroupTypeView.Listener,
        ModeSelectView.Listener,
        MenuFooterView.Listener,
        MenuControlsView.Listener,
        MenuBonusView.BonusListener,
        CodeInputView.Listener,
        MainMenuCallback,
        MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboListener, OfferView.Listener,
        InvoiceView.Listener, EditView.EditListener {

    private JaldaToMainView jaldaToMainView;
    private boolean isAnimationLocked;
    private MenuFooterView workTimeView;
    private boolean isDraggingEnabled;
    private ModeSelectView modeSelectView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
    private SelectRequirementsView selectRequirementsView;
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
    private InvoiceView invoiceAmountView;
    private EditView auctionView;
    private SwipeDetector swipeDetector;
    private MainMenuDragAnimator dragAnimator;
    private ServiceConfig actionQueue;
    private AnimationQueueRunner animationPlayer;
    private ScreenTransitionActions animationFactory;
    private MainMenuListener listener;
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType2;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ViewGroup bottomViewContainer;
    private InterceptableFrameLayout mainContainer;
    private boolean addingFromTrack;
    private ViewGroup allMenuContainer;
    private ViewGroup crewTypesContainer;
    private AddressSelectionView addressSelectionView;
    private ExpandableButtonsView bottomView;
    private MenuControlsView selectCrewView;
    private CrewTypeSelectView crewTypesView;
    private CrewGroupTypeView crewGroupTypeView;
    private JaldaToView bottomSheetView;
    private boolean dragHandled;
    private boolean bottomSheetLocked;
    private JaldaToMenuView addressesListView;
    private boolean clearOrderOnShow;
    private RatingView ratingView;
    private FavoriteAddressesView favoriteAddressesView;
    private final io.reactivex.disposables.CompositeDisposable callbacks = new io.reactivex.disposables.CompositeDisposable();
    private final io.reactivex.subjects.BehaviorSubject<Integer> displayingTypeSubject = io.reactivex.subjects.BehaviorSubject.create();
    private boolean autoExpandEnabled = true;
    private boolean bottomSeparatorForced = false;
    private boolean additionalGroupForced = false;

    /**
     * Each subscribe method keeps the view references it was given at call time, so views created
     * later are not refreshed. A null view is skipped, and errors are logged through AppLogger.
     */
    private static class RxSubscriptions {
        final io.reactivex.disposables.CompositeDisposable disposables;

        public RxSubscriptions(final io.reactivex.disposables.CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        private void subscribeBonusState(final OrderPagerView pagerView) {
            final io.reactivex.disposables.Disposable disposable = AppComponent.getInstance()
                    .getBonusState()
                    .filter(isActive -> isActive)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(isActive -> {
                        // The emitted value is ignored; every emission that reaches here refreshes
                        // the pager.
                        if (pagerView != null) {
                            pagerView.refresh();
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

        private void subscribeCrewState(final OrderPagerView pagerView) {
            final io.reactivex.disposables.Disposable disposable = AppComponent.getInstance()
                    .getCrewState()
                    .filter(isCrewStateFree -> isCrewStateFree)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(isCrewStateFree -> {
                        if (pagerView != null) {
                            pagerView.refresh();
                        }
                    }, throwable -> AppLogger.getInstance().logError(throwable));
            disposables.add(disposable);
        }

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
                                              final ExpandableButtonsView bottomView,
                                              final CrewTypeSelectView crewTypesView,
                                              final PreOrderView preOrderView) {
            // On order completion the pager, bottom view, crew types and pre-order views are
            // refreshed in this order. Any that are null are skipped.
            final io.reactivex.disposables.Disposable disposable = OrderManager.getInstance()
                    .getOrderState()
                    .getOrders()
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        if (pagerView != null) {
                            pagerView.refresh();
                        }

                        if (bottomView != null) {
                            bottomView.refreshState();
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

    /**
     * Each create*Action wraps a show method so it runs as an animation end listener. Every show
     * here attaches the drag animator at TOP_POSITION.
     */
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

        private void showMainScreen() {
            showInContainer(R.id.main_view_container, jaldaToMainView);
            setTransparentBackground();
            final List<CrewType> crewTypes = UserSession.getInstance().getCrewTypes(false);
            // The pager is shown only when there are at least two crew types. A null list, an
            // empty list or a single type hides it (0 or 1 gives GONE, 2 gives VISIBLE).
            setPagerVisibility(crewTypes == null || crewTypes.size() <= 1 ? View.GONE : View.VISIBLE);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showCrewScreen() {
            showInContainer(R.id.main_view_container, addressesListView);
            setWhiteBackground();
            setPagerVisibility(View.GONE);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showCrewSelectScreen() {
            showInContainer(R.id.main_view_container, bottomSheetView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            // Only this screen turns isDraggingEnabled off. The other screens here leave it as it
            // is.
            isDraggingEnabled = false;
        }

        private void showOrdersScreen() {
            showInContainer(R.id.main_view_container, workTimeView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

    }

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
            prepareForTransition(MainMenuView2.this);
            // container
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                // Runs only when the sheet is not at BOTTOM_POSITION. A sheet the user left at the
                // bottom keeps its position, and attachTo below runs either way.
                dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachTo(mainContainer);
            // view
            showInContainer(R.id.main_view_container, addressSelectionView);
            // The crew types container is filled only when actionQueue reports crew types.
            // Otherwise it keeps its previous content.
            if (actionQueue.hasCrewTypes()) {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
            }
            // The forced separator and group flags are reset each time this screen shows.
            bottomSeparatorForced = false;
            additionalGroupForced = false;
            if (listener != null) {
                listener.setTopEnabled(true);
            }

            // For anyone who is not a driver, the crew types container and the bottom view are
            // hidden on this screen.
            if (!UserSession.getInstance().isDriver()) {
                AnimationTypes.hide(crewTypesContainer);
                AnimationTypes.hide(bottomView);
            }
        }

        private void showPagerPage(final int pageNumber, final MenuDisplayingType newDisplayingType) {
            // container
            showInContainer(R.id.main_view_container, pagerView);
            // view
            pagerView.setSelectedPage(pageNumber);
            // This variant hides the bottom view and refreshes preOrderView. The one in
            // ScreenTransitionActions removes the crew types view instead.
            AnimationTypes.hide(allMenuContainer);
            AnimationTypes.hide(bottomView);
            preOrderView.refreshState();
            // container
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            // In requirements mode the requirements or pre-order view is opened after the page is
            // selected. In payment mode the opening is only logged.
            if (newDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (newDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                logPaymentOptionsOpen();
            }
        }

    }

    /**
     * Show methods that run when an animation ends. Each puts its view into
     * R.id.main_view_container; most also reattach the drag animator.
     */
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

        private void showBidView() {
            // container
            showInContainer(R.id.main_view_container, offerView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            // Main container dragging is turned off after attaching for the offer view, the track
            // list and the mode select view.
            setMainContainerDraggingState(false);
            // clearOrderOnShow is consumed once. The order is cleared only on the first show after
            // the flag is set, because the flag is reset below.
            if (clearOrderOnShow) {
                offerView.clearOrder();
            }
            bottomView.refreshState();
            clearOrderOnShow = false;
        }

        private void showTrackList() {
            // container
            showInContainer(R.id.main_view_container, trackListView);
            trackListView.refreshState();
            // view
            setPagerVisibility(View.GONE);
            // Addresses are cleared every time the track list opens, and addingFromTrack is reset
            // below.
            AddressSource.getInstance().clearAddresses();
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            setMainContainerDraggingState(false);
            addingFromTrack = false;
        }

        private void showView(final View view) {
            // container
            showInContainer(R.id.main_view_container, view);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showPaymentView() {
            // container
            showInContainer(R.id.main_view_container, selectRequirementsView);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showComboAddresses() {
            // container
            showInContainer(R.id.main_view_container, comboAddressesView);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showSelectCrew() {
            // container
            showInContainer(R.id.main_view_container, selectCrewView);
            // This event is logged with an empty Bundle each time the select crew screen opens.
            AddressSource.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
        }

        private void showCrewGroup() {
            // animation
            prepareForTransition(MainMenuView2.this);
            // view
            BaseView view = getCrewGroupDetailView();
            showInContainer(R.id.main_view_container, view);
            // The background depends on which view getCrewGroupDetailView returns. Any other view
            // type leaves the background as it was.
            if (view instanceof CrewGroupTypeView) {
                resetBackgroundState();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setTransparentBackground();
            }
            // animator
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                // As in the crew types screen, a sheet at BOTTOM_POSITION stays there. Any other
                // position is moved to MAIN_POSITION before attaching.
                dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachTo(mainContainer);
        }

        private void showCrewTypes() {
            // animation
            prepareForTransition(MainMenuView2.this);
            // container
            if (dragAnimator.getPositionState() != BaseDragAnimator.Position.BOTTOM_POSITION) {
                // A sheet at BOTTOM_POSITION keeps its position. Every other position becomes
                // MAIN_POSITION.
                dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);
            }
            dragAnimator.attachTo(mainContainer);
            if (listener != null) {
                listener.hideDriver();
                listener.setTopEnabled(true);
            }
            bottomSeparatorForced = false;
            additionalGroupForced = false;

            if (!UserSession.getInstance().isDriver()) {
                AnimationTypes.hide(crewTypesContainer);
                AnimationTypes.hide(bottomView);
            }
        }

        private void showPagerPageState(final int pageNumber, final MenuDisplayingType newDisplayingType) {
            // container
            showInContainer(R.id.main_view_container, pagerView);
            // view
            pagerView.setSelectedPage(pageNumber);
            // The crew types view is removed from its container here, not just hidden.
            removeFromContainer(R.id.crew_types_view_container);
            AnimationTypes.hide(allMenuContainer);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            if (newDisplayingType == MenuDisplayingType.SELECTING_REQUIREMENTS) {
                openRequirementsOrPreOrder();
            } else if (newDisplayingType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS) {
                logPaymentOptionsOpen();
            }
        }

        private void showAuction() {
            // container
            showInContainer(R.id.main_view_container, auctionView);
            // Auction and invoice views do not touch the drag animator. They only switch the tabs
            // and button to their displaying type.
            setTabsAndButtonDisplayingType(MenuDisplayingType.AUCTION);
            bottomSeparatorForced = false;
            additionalGroupForced = false;
        }

        /**
         * Used as the end action when the menu hides, so the top part is disabled through the
         * listener.
         */
        private void notifyListenerHidden() {
            if (listener != null) {
                listener.setTopEnabled(false);
            }
        }

        private void showInvoiceAmount() {
            // container
            showInContainer(R.id.main_view_container, invoiceAmountView);
            setTabsAndButtonDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            bottomSeparatorForced = false;
            additionalGroupForced = false;
        }

        private void showOfferSite() {
            // container
            showInContainer(R.id.main_view_container, modeSelectView);
            // animator
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.attachTo(mainContainer);
            setMainContainerDraggingState(false);
        }

    }

    private class ScreenTransitions {

        private void showPagerIfAllowed() {
            // While actionQueue is busy the pager's visibility is left unchanged.
            if (!actionQueue.isBusy()) {
                setPagerVisibility(View.VISIBLE);
            }
        }

        private void showOfferCrewSelection() {
            // background
            setWhiteBackground();
            // content view
            hideMainContainer();
            modeSelectView.setWorkMode(ModeSelectView.WorkMode.OFFER_SITE);
            // The offer flow clears the crew type. The partner flow keeps whatever crew type was
            // set before.
            modeSelectView.setCrewType(null);
            // animate view
            if (!isViewAttached(R.id.main_view_container, modeSelectView)) {
                // Without animation the view is placed directly, so showOfferSite does not run.
                // The drag position and dragging state it sets are then left unchanged.
                if (isReadyToAnimate()) {
                    final Queue<AnimationStep> queueIn;
                    final Queue<AnimationStep> queueOut;
                    // Coming from NOTHING_SELECTED, the overlay alpha is reset and a fresh
                    // in-queue is built. From any other state the existing queue is reused.
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED) {
                        resetOverlayAlpha();
                        queueIn = actionQueue.createQueue(true, null);
                    } else {
                        queueIn = actionQueue.getQueue();
                    }
                    queueOut = actionQueue.createQueueForType(MenuDisplayingType.OFFER, null,
                            () -> dismissCrewPanels());
                    // Both the offer and the partner flows end in showOfferSite. It attaches
                    // modeSelectView at TOP_POSITION with dragging off; the work mode set earlier
                    // tells the two flows apart.
                    animationPlayer.start(queueOut, queueIn, animationFactory.createShowOfferSiteAction());
                } else {
                    showInContainer(R.id.main_view_container, modeSelectView);
                }
            }
        }

        private void resetMainContainer() {
            // All children are removed first, so the container is empty when it is shown again
            // with the menus hidden.
            mainContainer.removeAllViews();
            AnimationTypes.hide(allMenuContainer);
            AnimationTypes.hide(crewTypesContainer);
            showMainContainer();
        }

        private void showPartnerCrewSelection() {
            // background
            setWhiteBackground();
            // content view
            hideMainContainer();
            modeSelectView.setWorkMode(ModeSelectView.WorkMode.PARTNER_CREW_TYPE);
            // animate view
            if (!isViewAttached(R.id.main_view_container, modeSelectView)) {
                if (isReadyToAnimate()) {
                    final Queue<AnimationStep> queueIn;
                    final Queue<AnimationStep> queueOut;
                    // Same rule as the offer flow, but a fresh in-queue is also built when coming
                    // from either address-selection state.
                    if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                            || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                            || previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                        resetOverlayAlpha();
                        queueIn = actionQueue.createQueue(true, null);
                    } else {
                        queueIn = actionQueue.getQueue();
                    }
                    queueOut = actionQueue.createQueueForType(MenuDisplayingType.PARTNER,
                            () -> hideBottomIfNotUnlocked(), () -> hideCrewTypes());
                    animationPlayer.start(queueOut, queueIn, animationFactory.createShowOfferSiteAction());
                } else {
                    showInContainer(R.id.main_view_container, modeSelectView);
                }
            }
        }

    }

    /**
     * Returns false when the bottom view has not been created yet.
     */
    public boolean isInfoPanelVisible() {
        if (bottomView != null) {
            return bottomView.isExpanded();
        }
        return false;
    }

    /**
     * Requires pagerView to be set. There is no null check here.
     */
    public void resetPager() {
        pagerView.refresh();
    }

    @Override
    public void updatePrice() {
        // The price is forwarded only when both the listener and the invoice view exist; otherwise
        // the call does nothing.
        if (listener != null && invoiceAmountView != null) {
            listener.setPrice(invoiceAmountView.getValue());
        }
    }

}
