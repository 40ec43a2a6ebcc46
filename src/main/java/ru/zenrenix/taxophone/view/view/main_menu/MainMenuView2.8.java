package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;
import app.animation.AnimationQueueRunner;
import app.animation.AnimationStep;
import config.ServiceConfig;
import java.util.Queue;
import menu.MapScreen;
import menu.MenuDisplayingType;
import menu.SavedAddressType;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import app.jaldato.view.CrewTypeMenuView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchInterceptView;
import session.UserSession;
import jaldato.AddJaldaToView;
import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;

/**
 * Main menu view that swaps the content of its containers for each MenuDisplayingType. When
 * isAnimationAllowed() is true, a change is played through animation queues; otherwise the target
 * view is placed directly.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener,
        ExpandableButtonsView.ExpandableButtonsListener, CrewTypeSelectView.CrewTypeSelectListener,
        MenuOptionsView.MenuOptionsListener, MainMenuView.MainMenuListener, JaldaToView.JaldaToCallback,
        JaldaToMenuView.JaldaToListener, RatingView.RatingListener, TouchInterceptView.InterceptListener,
        OrderPagerView.OrderPagerListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        PreOrderView.PreOrderViewListener, SelectRequirementsView.SelectRequirementsListener, MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener, PhoneToDialView.PhoneToDialListener, FavoriteAddressesView.FavoriteAddressesListener,
        CrewGroupTypeView.CrewGroupTypeListener, ModeSelectView.ModeSelectListener, MenuFooterView.MenuFooterListener,
        MenuControlsView.MenuControlsListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener,MainMenuCallback, 
        MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener, OfferView.OfferListener,
        InvoiceView.InvoiceListener,PartnerView.PartnerListener{ 
    private final io.reactivex.disposables.CompositeDisposable callbacks = new io.reactivex.disposables.CompositeDisposable();
    /**
     * May be null; the calls to it in these handlers are guarded.
     */
    private MainMenuListener listener;

    private InterceptableFrameLayout mainContainer;
    private ViewGroup allMenuContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomViewContainer;
    private AddressSelectionView mainView;
    private ExpandableButtonsView bottomView;
    private MenuControlsView bonusPanel;
    private CrewTypeSelectView crewTypesView;

    private OfferView addressesView;
    private MenuComboAddressesView comboAddressesView;
    private SelectRequirementsView bannerView;
    private MenuBonusView bonusView;
    private FavoriteAddressesView paymentOptionsView;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private ModeSelectView commentView;
    private MenuCommentView commentView2;
    private OrderPagerView pagerView;

    private PreOrderView preOrderView;

    private JaldaToView bottomSheetView;
    private RatingView addressView;
    private JaldaToMenuView addressesListView;
    private AddJaldaToView addJaldaToView;

    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private MenuPreScreenView preScreenView;

    private CodeInputView bonusSelectView;

    private InvoiceView invoiceView;
    private View contentView;
    private CrewTypeMenuView activeDetailsPresenter;
    private MenuFooterView workTimeView;

    private boolean animationRunning;
    private boolean bottomEnabled = true;
    private boolean firstAddressEdit = true;
    // Set once the special transport options have been shown with animation.
    private boolean bottomSheetLocked;
    private boolean isDragging;
    private float animationOffset;
    private MenuDisplayingType previousDisplayingType2;
    private final io.reactivex.subjects.BehaviorSubject<Integer> displayingTypeSubject = io.reactivex.subjects.BehaviorSubject.create();

    private MenuTransitionActions animationFactory;
    private AnimationQueueRunner animationPlayer;
    private ServiceConfig actionQueue;
    private ContainerTransitionActions resetHandler;
    private boolean isDraggable = true;
    private MainMenuDragAnimator dragAnimator;
    private boolean dragHandled;
    private boolean isBackgroundSet;

    /**
     * Handlers for screens that replace or hide the main panel: become-driver, partner crew type,
     * auction, invoice and bus selection.
     */
    private class ScreenTransitionActions {

        private void showComboAddresses() {
            // Combo addresses start at the bottom drag position, while the rate, comment and
            // payment views start at the top.
            placeView(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setPositionState(BaseDragAnimator.Position.BOTTOM_POSITION);
            updateAfterComboAddressesShown();
            // The listener may be null; both notifications are skipped when it is.
            if (listener != null) {
                listener.notifyChanged();
                listener.showLoading();
            }
        }

        private void showBecomeDriver() {
			setWhiteBackground();
            hideMainContainer();

            // Mode and crew type are set before the already-shown check, so they update even when
            // commentView stays in place. The crew type is cleared here but not in
            // showPartnerCrewType.
            commentView.setWorkMode(ModeSelectView.WorkMode.BECOME_DRIVER);
            commentView.setCrewType(null);

            // Returning here keeps a repeated call from replaying the transition or adding
            // commentView to the container again.
            if (isViewInContainer(R.id.main_view_container, commentView)) {
                return;
            }
            if (isAnimationAllowed()) {
                Queue<AnimationStep> queue;
                // Only when coming from NOTHING_SELECTED or PRE_SCREEN is the overlay alpha reset
                // and a prepared queue played before the transition. From any other state the
                // preceding queue is empty.
                if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType2 == MenuDisplayingType.PRE_SCREEN) {
                    resetOverlayAlpha();
                    queue = actionQueue.createQueue(true, null);
                } else {
                    queue = actionQueue.createEmptyQueue();
                }
                Queue<AnimationStep> transitionQueue = actionQueue.buildTransitionQueue(MenuDisplayingType.BECOME_DRIVER, null, this::hideCrewTypesAndBottom);
                // start takes the transition queue first and the preceding queue second, which is
                // the opposite of the order in which they are built above.
                animationPlayer.start(transitionQueue, queue, animationFactory.createShowOfferSiteAction());
            } else {
                placeView(R.id.main_view_container, commentView);
            }
        }

        private void showPartnerCrewType() {
			setWhiteBackground();
            hideMainContainer();

            commentView.setWorkMode(ModeSelectView.WorkMode.PARTNER_CREW_TYPE);

            if (isViewInContainer(R.id.main_view_container, commentView)) {
                return;
            }

            if (isAnimationAllowed()) {
                Queue<AnimationStep> queue;
                // Same shape as showBecomeDriver, but the states that get the overlay reset are
                // the initial and address-selecting ones, not PRE_SCREEN.
                if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    resetOverlayAlpha();
                    queue = actionQueue.createQueue(true, null);
                } else {
                    queue = actionQueue.createEmptyQueue();
                }
                Queue<AnimationStep> transitionQueue = actionQueue.buildTransitionQueue(MenuDisplayingType.FRAME_PARTNER, null, this::hideCrewAndBottom);
                animationPlayer.start(transitionQueue, queue, animationFactory.createShowOfferSiteAction());
            } else {
                placeView(R.id.main_view_container, commentView);
            }
        }

        private void showStatusContainer() {
            topContainer.setVisibility(VISIBLE);
            topContainer.setAlpha(1.f);
        }

        private void hideBottomPanel() {
            // The buttons are shown only while an order is active; otherwise they keep their
            // current state.
            if (OrderManager.getInstance().hasActiveOrder()) {
                bottomView.showButtons();
            }
            // A bottom view not yet in the container is attached with alpha 0 and GONE, so it
            // stays invisible. One that is already attached keeps its current alpha and
            // visibility.
            if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
                placeView(R.id.bottom_view_container, bottomView);
                bottomView.setAlpha(0.f);
                bottomView.setVisibility(GONE);
            }
            setupButtonAnimation();
        }

        private void showCrewTypesPanel() {
            clearContainer(R.id.crew_types_view_container);

            AnimationTypes.hideWithAnimation(crewTypesContainer);
            AnimationTypes.hideWithAnimation(bottomViewContainer);

            bottomView.setVisibility(VISIBLE);
            bottomView.getAdditionalGroup().setVisibility(GONE);
            bottomView.getBottomSeparator().setVisibility(VISIBLE);
            setDraggingState(false, false);

            // The pager can be null, and its pages are reloaded only when crew groups are enabled
            // for the session.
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
            if (bottomView != null)
                bottomView.resetButtons();

            // The preceding queue is always prepared here, whatever the previous type was, and the
            // overlay alpha is reset before it.
            Queue<AnimationStep> previous = actionQueue.createQueue(true, null);
            Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(
                    MenuDisplayingType.AUCTION,
                    () -> updateAfterCrewCancel(MainMenuView2.this),
                    this::animateCrewTypeOut);

            animationPlayer.start(queue, previous, animationFactory.createShowAuctionAction());
        }

        private void showInvoiceAmount() {
			setWhiteBackground();
            showMainContainer();
            Queue<AnimationStep> previous = actionQueue.createQueue(true, null);
            Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(
                    MenuDisplayingType.INVOICE_AMOUNT,
                    () -> updateAfterBonusHide(MainMenuView2.this),
                    this::hideCrewTypesIfDriver);
            animationPlayer.start(queue, previous, animationFactory.createShowInvoiceAmountAction());
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);

            clearContainer(R.id.bottom_view_container);
        }

        private void showBusSelected() {
            if (isAnimationAllowed()) {
				setWhiteBackground();
                showMainContainer();

                Queue<AnimationStep> previous = actionQueue.createQueue(false, null);

                Queue<AnimationStep> animationQueue = actionQueue.buildTransitionQueue(MenuDisplayingType.BUS_SELECTED,
                        this::hideTopDivider,
                        this::showCrewScreen);

                animationPlayer.start(animationQueue, previous, animationFactory.createHideListenerAction());
            } else {
				// Without animation, the end state of the BUS_SELECTED transition is set up at
				// once: the main container is cleared and the crew-type panel and bottom view get
				// the normal bottom margin.
				showMainContainer();
				setWhiteBackground();
                hideDetailsView();
                clearContainer(R.id.main_view_container);
                // getDimension returns pixels as a float and the cast truncates it, so for example
                // 16.5 becomes 16.
                int bottomMargin = (int) getContext().getResources().getDimension(R.dimen.normal_margin);
                AnimationTypes.setBottomMargin(bottomViewContainer, bottomMargin);
                AnimationTypes.setBottomMargin(bottomView, bottomMargin);

                AnimationTypes.hideWithAnimation(mainContainer);

                placeView(R.id.crew_types_view_container, crewTypesView);

                if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
                    bottomView.getAdditionalGroup().setVisibility(GONE);
                    placeView(R.id.bottom_view_container, bottomView);
                }
                if(listener!=null) listener.resetTopPanel();
                if(listener!=null) listener.showScreen(MapScreen.MAIN_SCREEN_CREWS);
                setBusyState(true);
                // The animated path passes BUS_SELECTED to buildTransitionQueue. This path builds
                // no queue, so the current type is recorded here directly.
                actionQueue.setCurrentType(MenuDisplayingType.BUS_SELECTED);
                // INVISIBLE rather than GONE, so the divider keeps its space in the layout.
                crewTypesView.getTopDivider().setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handlers for the special transport screens. Each show, select or add entry point returns
     * early when its view is already in the main container.
     */
    private class JaldaToController {

        private void selectJaldaToOptions() {
            setWhiteBackground();
            showMainContainer();

            if (isViewInContainer(R.id.main_view_container, bottomSheetView)) {
                return;
            }

            // Once bottomSheetLocked is set, every later call takes this branch. So only the first
            // call made with animation allowed plays the transition; later calls place the view
            // directly and call setNeedToUseAnimation(true).
            if (bottomSheetLocked || !isAnimationAllowed()) {
                placeView(R.id.main_view_container, bottomSheetView);

                setNeedToUseAnimation(true);
            } else {
                // This flag is set before the queue starts, not when it ends. A second call made
                // while the animation is still running therefore also places the view directly
                // instead of starting another transition.
                bottomSheetLocked = true;
                Queue<AnimationStep> prev;
                if (previousDisplayingType2 == MenuDisplayingType.NOTHING_SELECTED
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS
                        || previousDisplayingType2 == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                    resetOverlayAlpha();
                    prev = actionQueue.createQueue(true, null);
                } else {
                    prev = actionQueue.createEmptyQueue();
                }
                Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS,
                        null, this::showSpecialOptions);

                animationPlayer.start(queue, prev, resetHandler.createShowPagerScreenAction());
            }
        }

        private void addJaldaTo() {
			setWhiteBackground();
            showMainContainer();

            // resetState runs before the already-shown check, so it also happens when
            // addJaldaToView is already displayed.
            resetState(MainMenuView2.this);

            if (isViewInContainer(R.id.main_view_container, addJaldaToView)) return;

            if (!isAnimationAllowed()) {
                placeView(R.id.main_view_container, addJaldaToView);
            } else {
                Queue<AnimationStep> previous = actionQueue.createEmptyQueue();
                Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(
                        MenuDisplayingType.ADDING_SPECIAL_TRANSPORT,
                        this::updateBottomPrice,
                        this::hideMainAndShowCrew,
                        this::hideAdditionalAndMain);
                animationPlayer.start(queue, previous, resetHandler.createShowMainScreenAction());
            }
        }

        private void selectJaldaToWorkTime() {
			setWhiteBackground();
            showMainContainer();

            if (isViewInContainer(R.id.main_view_container, workTimeView)) {
                return;
            }

            if (isAnimationAllowed()) {
				setWhiteBackground();
                showMainContainer();

                // Unlike the neighbouring handlers, state is reset here only on the animated path
                // and only after the already-shown check.
                resetState(MainMenuView2.this);

                Queue<AnimationStep> prev = actionQueue.createEmptyQueue();
                Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(
                        MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME,
                        this::updatePriceSummary,
                        this::clearMainContainer,
                        this::hideAdditionalGroup);
                animationPlayer.start(queue, prev, resetHandler.createShowOrdersScreenAction());
            }
        }

        private void addEntrance() {
			setWhiteBackground();
            showMainContainer();

            resetState(MainMenuView2.this);

            if (isViewInContainer(R.id.main_view_container, addressesView)) {
                return;
            }

            if (isAnimationAllowed()) {
                resetOverlayAlpha();
                Queue<AnimationStep> prev = actionQueue.createQueue(true, null);
                Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(
                        MenuDisplayingType.ADDING_ENTRANCE,
                        null,
                        this::showBottomPanel);
                animationPlayer.start(queue, prev, animationFactory.createShowBidViewAction());
            }
        }

        private void selectAvailableJaldaTo() {
            setWhiteBackground();
            showMainContainer();

            resetState(MainMenuView2.this);

            if (isViewInContainer(R.id.main_view_container, addressesListView)) {
                return;
            }

            if (isAnimationAllowed()) {
                Queue<AnimationStep> prev = actionQueue.createEmptyQueue();
                Queue<AnimationStep> queue = actionQueue.buildTransitionQueue(
                        MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT,
                        this::showAdditionalGroup,
                        this::showBottomAndHideMain);
                animationPlayer.start(queue, prev, resetHandler.createShowCrewScreenAction());
            } else {
                placeView(R.id.main_view_container, addressesListView);
            }
        }

        private void showRateView() {
			setWhiteBackground();
            showMainContainer();

            if (isViewInContainer(R.id.main_view_container, addressView)) {
                return;
            }

            // Shown without animation. The drag view is set after the view is placed, and the drag
            // state starts at the top position.
            placeView(R.id.main_view_container, addressView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.setDragView(mainContainer);
        }

        private void showCommentView() {
			setWhiteBackground();
            showMainContainer();

            if (isViewInContainer(R.id.main_view_container, commentView2)) {
                return;
            }

            placeView(R.id.main_view_container, commentView2);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.setDragView(mainContainer);
        }

        /**
         * The group is also set VISIBLE directly after the animated show call, and
         * bottomViewContainer is hidden at the same time.
         */
        private void showAdditionalGroup() {
            AnimationTypes.showWithAnimation(bottomView.getAdditionalGroup());
            AnimationTypes.hideWithAnimation(bottomViewContainer);

            bottomView.getAdditionalGroup().setVisibility(VISIBLE);
        }

        private void showBottomPanel() {
            bottomView.setVisibility(VISIBLE);
            bottomView.setBottomSeparatorVisible(true);

            bottomView.getAdditionalGroup().setVisibility(GONE);

            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showBottomAndHideMain() {
            clearContainer(R.id.main_view_container);
            bottomView.setAdditionalGroupExpanded(true);
            bottomView.getAdditionalGroup().setAlpha(1.0f);
            bottomView.setBottomSeparatorVisible(false);
        }

        private void showSpecialOptions() {
            bottomView.setVisibility(VISIBLE);
            bottomView.setBottomSeparatorVisible(true);

            bottomView.getAdditionalGroup().setVisibility(GONE);

            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void showJaldaToWorkTime() {
			setWhiteBackground();
            showMainContainer();

            if (isViewInContainer(R.id.main_view_container, paymentOptionsView)) {
                return;
            }

            placeView(R.id.main_view_container, paymentOptionsView);
            dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
            dragAnimator.setDragView(mainContainer);
        }

        private void updateBottomPrice() {
            bottomView.showButtons();
        }

        private void updatePriceSummary() {
            bottomView.showButtons();
        }

        private void hideMainAndShowCrew() {
            clearContainer(R.id.main_view_container);

            hideMainContainer();
        }

        /**
         * This changes only the additional group. The main container is cleared by
         * hideMainAndShowCrew, which is passed in the same transition queue.
         */
        private void hideAdditionalAndMain() {
            bottomView.setAdditionalGroupExpanded(false);
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void hideAdditionalGroup() {
            bottomView.setAdditionalGroupExpanded(false);
            bottomView.getAdditionalGroup().setVisibility(GONE);
        }

        private void clearMainContainer() {
            clearContainer(R.id.main_view_container);
        }
    }

    /**
     * Callbacks through which the menu drives the rest of the screen, such as the map screen, top
     * panel, loading state, sheet and driver views.
     */
    public interface MainMenuListener {
        void onAnimationFinished();

        void showRoute();

        void reset();

        void resetCrewView();

        void bindBottomView(ExpandableButtonsView bottomView);

        void bindAdditionalGroup(ExpandableButtonsView bottomView);

        void expandSheet();

        void collapseSheet();

        void clearSelection();

        void refreshDriverView();

        void hideList();

        void showList();

        void notifyChanged();

        void showLoading();

        void dismissLoading();

        void showMessage(String messageText);

        void setSelectionState(MenuDisplayingType displayingType);

        void setTopEnabled(boolean enabled);

        void setBottomEnabled(boolean enabled);

        void onCancel();

        boolean isCrewSelected();

        void hideDialog();

        void showDialog();

        void resetTopPanel();

        void hideMainMenu();

        void setMargin(int margin);

        void restoreState();

        void handleBack();

        void hideKeyboard();

        void setAddressType(SavedAddressType addressType, String cityName);

        void setPrice(double price);

        void animateViews(View onlineView, View profileButton, View balanceAmount, View[] views, int onlineSetFlag, int flag, PropertyAnimation.AnimationEndListener listener);

        void animateViewsShort(View onlineView, View profileButton, View balanceAmount, View[] views, int onlineSetFlag, PropertyAnimation.AnimationEndListener listener);

        void showScreen(MapScreen mapScreen);

        void showSummary();

        void showDriver();

        void hideDriver();

        void onPriceUpdated();
        
        void showNotification();
    }
}
