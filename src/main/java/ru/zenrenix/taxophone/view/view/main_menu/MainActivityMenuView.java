/*
 * Builds and runs the main-screen order menu as one custom view. It inflates a layout, creates
 * about thirty child views, registers itself as the listener of each, and wires up a drag
 * animator, a swipe detector and RxJava subscriptions. The current MenuDisplayingType is mapped
 * onto the address view and the button bar, and it decides what is shown or refreshed.
 * Subscriptions live in one CompositeDisposable that is cleared on detach and rebuilt on attach
 * when empty. Within initViews, pagerView, preOrderView, bottomView and crewTypesView must exist
 * before setupDataBinding and initListeners use them.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import analytics.AnalyticsManager;
import app.animation.AnimationQueueRunner;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import menu_layout.ServiceConfig;
import menu_state.AddressDisplayingType;
import menu_state.ButtonsDisplayingType;
import menu.MenuDisplayingType;
import app.jaldato.view.CrewTypeMenuView;
import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;
import preferences.AppPreferences;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ButtonsAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimator;
import ru.zenrenix.taxophone.view.adapters.OptionsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseContentView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import session.SessionManager;
import transport.TransportModeSettings;

/**
 * Implements every child view's listener interface so each child can be handed this object and
 * call back into the one menu that owns the displaying-type state.
 */
public class MainActivityMenuView extends BaseView implements
        AddressSelectionView.AddressSelectionListener,
        ExpandableButtonsView.ButtonsListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        MenuOptionsView.MenuOptionsListener,
        MainMenuView.MainMenuListener,
        JaldaToView.Listener,
        JaldaToMenuView.JaldaToListener,
        RatingView.Listener,
        BaseContentView.Listener,
        OrderPagerView.Listener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        PreOrderView.Listener,
        SelectRequirementsView.Listener,
        MenuCommentView.Listener,
        MenuTrackListView.Listener,
        PhoneToDialView.Listener,
        FavoriteAddressesView.Listener,
        CrewGroupTypeView.Listener,
        ModeSelectView.Listener,
        MenuFooterView.Listener,
        MenuControlsView.Listener,
        MenuBonusView.Listener,
        CodeInputView.Listener,
        MainMenuCallback,
        MenuPreScreenView.Listener,
        MenuComboAddressesView.Listener,
        OfferView.Listener,
        InvoiceView.Listener,
        EditView.EditListener
{
    private CrewTypeMenuView activeDetailsPresenter;
    private boolean alternateBackgroundSet;
    private MenuFooterView workTimeView;
    private boolean bottomSheetLocked;
    private ModeSelectView commentView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
    private SelectRequirementsView bannerView;
    private MenuCommentView commentView2;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView bonusSelectView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private OfferView addressesView;
    private View contentView;
    private InvoiceView invoiceView;
    private EditView auctionView;
    private SwipeDetector baseScreenView;
    private MainMenuDragAnimator dragAnimator;
    /**
     * Built in initListeners from allMenuContainer and three child views, then measured once
     * against allMenuContainer on its first global layout.
     */
    private ServiceConfig actionQueue;
    private AnimationQueueRunner animationPlayer;
    private ScreenTransitions mapAddressView;
    private JaldaToController clickHandler;
    private ScreenTransitionActions animationFactory;
    private MainMenuListener listener;
    private CrewTypesTransitionActions bottomAnimationFactory;
    private MenuDisplayingType displayingType;
    private ContainerTransitionActions resetHandler;
    /**
     * Saved type that restorePreviousDisplayingType switches back to, after which it is set to
     * null.
     */
    private MenuDisplayingType previousDisplayingType;
    private MenuDisplayingType previousDisplayingType2;
    private ViewGroup allMenuContainer;
    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomViewContainer;
    /**
     * Last swipe direction recorded by the swipe detector. canShrinkMainContainer only allows
     * shrinking when this is DOWN.
     */
    private SwipeDetector.SwipeDirection bottomSheetHelper;
    private AddressSelectionView mainView;
    private boolean dragStarted;
    private ExpandableButtonsView bottomView;
    private MenuControlsView bonusPanel;
    private CrewTypeSelectView crewTypesView;
    private CrewGroupTypeView superGroupView;
    private JaldaToView bottomSheetView;
    private JaldaToMenuView addressesListView;
    private RatingView addressView;
    private FavoriteAddressesView paymentOptionsView;
    private boolean customBackgroundSet;
    /**
     * Shared container for Rx subscriptions and the delayed click re-enable. It is cleared on
     * detach, and an empty container on attach triggers a rebind.
     */
    private final CompositeDisposable callbacks = new CompositeDisposable();
    /**
     * Stays -1 until onMenuHeightMeasured stores a measured height.
     */
    private int menuHeight = -1;
    /**
     * Set back to true only by enableClicks, which runs one second after an attach that finds it
     * false.
     */
    private boolean clickEnabled = true;
    private boolean movedToTop = false;
    /**
     * When true, canShrinkMainContainer returns false unless the caller passes force.
     */
    private boolean heightLocked = false;
    /**
     * One of three background flags, with alternateBackgroundSet and customBackgroundSet.
     * resetBackground sets this one and clears the other two.
     */
    private boolean defaultBackgroundSet = true;

    /**
     * Order matters here: the layout is inflated before any findViewById, child views are created
     * before setupDataBinding and initListeners read them, and the drag animator exists before
     * anything can move it.
     */
    private void initViews() {
        Context context = getContext();
        // Inflating with attachToRoot true makes the layout's children children of this view,
        // which is why the findViewById calls below resolve.
        LayoutInflater.from(context)
                .inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.prepare();
        preScreenView.setListener(this);
        // Picks the pre-screen type from the selected crew type and settings right after the view
        // is prepared, before any other child exists.
        updatePreScreenDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        contentView = findViewById(R.id.draggable_container_anchor);

        allMenuContainer = findViewById(R.id.all_menu_container);

        mainContainer = findViewById(R.id.main_view_container);
        mainContainer.setInterceptable(true);

        bottomViewContainer = findViewById(R.id.bottom_view_container);
        topContainer = findViewById(R.id.top_view_container);
        // The top container starts hidden. onMapSearchSelected hides it again when the map search
        // tab is chosen.
        topContainer.setVisibility(View.GONE);
        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setExpanded(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        addressesView = new OfferView(context);
        addressesView.setListener(this);
        mainView = new AddressSelectionView(context);
        mainView.setListener(this);

        crewTypesContainer = findViewById(R.id.crew_types_view_container);
        crewTypesView = new CrewTypeSelectView(context);
        crewTypesView.setListener(this);
        crewTypesView.updateViews();
        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.updateViews();
        superGroupView = new CrewGroupTypeView(context);
        superGroupView.setListener(this);

        commentView = new ModeSelectView(context);
        commentView.setListener(this);

        // Creates pagerView, which setupDataBinding subscribes to further down. Moving this call
        // after that binding would hand the subscriptions a null view.
        initRequirementsView();
        // preOrderView must exist before setupDataBinding and initListeners, since both pass it
        // on.
        initPreOrderView();

        bottomView = new ExpandableButtonsView(context);
        bottomView.setListener(this);

        bonusPanel = new MenuControlsView(context);
        bonusPanel.setListener(this);

        bottomSheetView = new JaldaToView(context);
        bottomSheetView.setListener(this);

        addressesListView = new JaldaToMenuView(context);
        addressesListView.setListener(this);

        addressView = new RatingView(context);
        addressView.setListener(this);

        paymentOptionsView = new FavoriteAddressesView(context);
        paymentOptionsView.setDisplayMode(OptionsAdapter.DisplayMode.PARAMS);
        paymentOptionsView.setListener(this);

        activeDetailsPresenter = new CrewTypeMenuView(context);
        activeDetailsPresenter.setListener(this);

        activeDetailsPresenter.setIndicator(tabLayout);
        activeDetailsPresenter.updateViews();

        workTimeView = new MenuFooterView(context);
        workTimeView.setListener(this);

        bannerView = new SelectRequirementsView(context);
        bannerView.setListener(this);

        commentView2 = new MenuCommentView(context);
        commentView2.setListener(this);
        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);
        bonusSelectView = new CodeInputView(context);
        bonusSelectView.setListener(this);
        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);
        invoiceView = new InvoiceView(context);
        invoiceView.setListener(this);
        invoiceView.setDisplayMode(InvoiceView.DisplayMode.MAIN_SCREEN);

        auctionView = new EditView(context);
        auctionView.setListener(this);
        auctionView.setDisplayMode(EditView.DisplayMode.MAIN_SCREEN);

        initDragAnimator();
        initSlideMenu();

        setupDataBinding();

        postMeasurements();

        attachMainContainerListener();

        attachTouchLayerListener();

        // initListeners builds ServiceConfig from bottomView, preOrderView and crewTypesView, so
        // it has to run after all three are created.
        initListeners();

        createPresenters();
    }

    /**
     * Switches to EDITING_ALL_ADDRESS with no animation. It stops running animations on both lower
     * containers, takes crewTypesView and bottomView out if they are present, moves the drag to
     * the top position, and tells the listener the menu expanded.
     */
    private void showEditingAllAddresses() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);
        // Stops animations before the containers are cleared so that no animation keeps running on
        // a container whose child is removed.
        ViewAnimator.stopAnimation(bottomViewContainer);
        ViewAnimator.stopAnimation(crewTypesContainer);
        if (containsView(R.id.crew_types_view_container, crewTypesView)) {
            clearContainer(R.id.crew_types_view_container);
        }
        if (containsView(R.id.bottom_view_container, bottomView)) {
            clearContainer(R.id.bottom_view_container);
        }
        dragAnimator.moveTo(BaseDragAnimator.Position.TOP_POSITION);
        comboAddressesView.setFocusable(true);
        updateViews();
        if (listener != null) {
            listener.onMenuExpanded();
            listener.hideMapOverlay();
        }
    }

    private void initListeners() {
        // The layout listener is registered before actionQueue is assigned further down. This
        // works because onGlobalLayout fires on a later layout pass, and it removes itself so the
        // measurement runs only once.
        allMenuContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivityMenuView.this.allMenuContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                MainActivityMenuView.this.actionQueue.measure(MainActivityMenuView.this.allMenuContainer);
            }
        });
        actionQueue = new ServiceConfig(allMenuContainer, bottomView, preOrderView, crewTypesView);
        animationPlayer = new AnimationQueueRunner();
        mapAddressView = new ScreenTransitions();
        clickHandler = new JaldaToController();
    }

    /**
     * Moves the drag back to the main position and clears movedToTop. Focus is restored to
     * comboAddressesView only when it is attached to a window.
     */
    private void restoreMainPosition() {
        dragAnimator.moveTo(BaseDragAnimator.Position.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }
        if (listener != null) {
            listener.onMenuExpanded();
            listener.hideMapOverlay();
        }
        movedToTop = false;
    }

    private void setupDataBinding() {
        // Passes the shared callbacks container to RxSubscriptions. onAttachedToWindow treats an
        // empty container as the signal to call this method again.
        RxSubscriptions subscriptions = new RxSubscriptions(callbacks);
        subscriptions.subscribeLocationState(pagerView);
        subscriptions.subscribeCrewState(pagerView);
        subscriptions.subscribeBonusState(pagerView);
        subscriptions.subscribeResetOnComplete(pagerView, bottomView, crewTypesView, preOrderView);
    }

    private void createPresenters() {
        animationFactory = new ScreenTransitionActions();
        bottomAnimationFactory = new CrewTypesTransitionActions();
        resetHandler = new ContainerTransitionActions();
    }

    private void reloadCrewTypes() {
        crewTypesView.updateViews();
    }

    private void animateOrderButtons() {
        // When the auction button animation ends, the callback tells bottomView through
        // onOrderButtonsAnimated.
        ButtonsAnimator.animateAuctionButtons(bottomView.getOrderActionButton(), bottomView.getAuctionControlButton(),
                bottomView.getGuideline(), () -> onOrderButtonsAnimated());
    }

    /**
     * Writes the height computed for the flag into mainContainer's layout params and reassigns
     * them, then requests a new layout so the height takes effect.
     */
    private void setMainContainerTargetHeight(boolean z) {
        int targetHeight = calculateMainContainerHeight(z);
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        layoutParams.height = targetHeight;
        mainContainer.setLayoutParams(layoutParams);
        mainContainer.requestLayout();
    }

    /**
     * Null or unlisted types leave mainView unchanged. For example,
     * SELECTING_ARRIVAL_FROM_SUGGESTED shows the arrival address, while NOTHING_SELECTED falls
     * back to the departure address.
     */
    private void setSelectedAddressType(MenuDisplayingType type) {
        if (type != null) {
            switch (type) {
                case SELECTING_ARRIVAL_FROM_SUGGESTED:
                case SELECTING_ARRIVAL_ADDRESS:
                    mainView.setDisplayingType(AddressDisplayingType.SELECTING_ARRIVAL_ADDRESS);
                    break;
                case SELECTING_DEPARTURE_FROM_SUGGESTED:
                case SELECTING_DEPARTURE_ADDRESS:
                case NOTHING_SELECTED:
                    mainView.setDisplayingType(AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps the menu type to the button bar type, mostly by the same name. The special-transport
     * options, work type, attrs and work time cases map to differently named constants. Any other
     * non-null type, such as PRE_SCREEN, becomes NOTHING_SELECTED, and null leaves bottomView
     * untouched.
     */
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
            bottomView.setDisplayingType(buttonsType);
        }
    }

    private void initPreOrderView() {
        preOrderView = new PreOrderView(getContext());
        preOrderView.setListener(this);
    }

    /**
     * Replaces the initial -1 with the measured value before applying it.
     */
    private void onMenuHeightMeasured(int menuHeight) {
        this.menuHeight = menuHeight;
        applyMenuHeight();
    }

    // Re-enables clicks one second later.
    private void enableClicksDelayed() {
        // The timer runs on the io scheduler, but the result is observed on the main thread, so
        // clickEnabled is written on the UI thread. Because the disposable sits in callbacks, a
        // detach within the second cancels it and clicks stay disabled until the next attach
        // schedules it again.
        Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> enableClicks(), AppLogger.getInstance()::logError);
        callbacks.add(disposable);
    }

    private void initDragAnimator() {
        dragAnimator = new MainMenuDragAnimator(this);
    }

    /**
     * Collapses the menu to the bottom position, hides the top container, and tells the listener
     * the menu is minimized with the map overlay shown. It then logs a map-search analytics event
     * with an empty bundle after preparing the manager.
     */
    private void onMapSearchSelected() {
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
        onMenuCollapsed();
        topContainer.setVisibility(View.GONE);
        if (listener != null) {
            listener.onMenuMinimized();
            listener.showMapOverlay();
        }
        AnalyticsManager.getInstance().prepareEvent();
        AnalyticsManager.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * configurePagerView runs before any listener is set. This view is then registered for all six
     * pagerView listener roles, and paging by swipe is turned off.
     */
    private void initRequirementsView() {
        pagerView = new OrderPagerView(getContext());
        configurePagerView();
        pagerView.setListener(this);
        pagerView.setPaymentOptionsListener(this);
        pagerView.setRequirementsListListener(this);
        pagerView.setRequirementsPreOrderListener(this);
        pagerView.setRequirementsListener(this);
        pagerView.setPreOrderListener(this);
        pagerView.setScrollable(false);
        pagerView.updateViews();
    }

    /**
     * Unlike onMapSearchSelected, this also applies the new bottom position to mainContainer
     * directly and sends no listener or analytics calls.
     */
    private void moveToBottom() {
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.BOTTOM_POSITION);
        dragAnimator.applyTo(mainContainer);
    }

    /**
     * Each child is null-checked, so this can run before initViews has created them. Some
     * refreshes are conditional: trackListView only while shown, preScreenView only in PRE_SCREEN,
     * superGroupView only when crew groups are enabled. comboAddressesView is also collapsed, and
     * addressesView is reset rather than updated.
     */
    private void refreshAllViews() {
        if (mainView != null) {
            mainView.updateViews();
        }
        if (bottomView != null) {
            bottomView.updateViews();
        }
        if (crewTypesView != null) {
            crewTypesView.updateViews();
        }
        if (pagerView != null) {
            pagerView.updateViews();
        }
        if (preOrderView != null) {
            preOrderView.updateViews();
        }
        if (trackListView != null && trackListView.isShown()) {
            trackListView.updateViews();
        }
        if (comboAddressesView != null) {
            comboAddressesView.updateViews();
            comboAddressesView.setExpanded(false);
        }
        if (preScreenView != null && displayingType == MenuDisplayingType.PRE_SCREEN) {
            preScreenView.updateViews();
        }
        if (addressesView != null) {
            addressesView.reset();
        }
        if (superGroupView != null && AppPreferences.getInstance().isCrewGroupsEnabled()) {
            superGroupView.updateViews();
        }
    }

    private void initSlideMenu() {
        // The detector subclass only records the direction. Any decision based on it is made later
        // in canShrinkMainContainer.
        baseScreenView = new SwipeDetector(getContext()) {
            @Override
            public void onSwipe(SwipeDetector.SwipeDirection direction) {
                MainActivityMenuView.this.bottomSheetHelper = direction;
            }
        };
    }

    /**
     * previousDisplayingType is nulled after use, so a second call without a newly saved type
     * passes null to setDisplayingType. The pre-screen drag state is set only after the move, and
     * only when the restored type is PRE_SCREEN.
     */
    private void restorePreviousDisplayingType() {
        setDisplayingType(previousDisplayingType);
        comboAddressesView.setFocusable(false);
        dragAnimator.moveTo(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.applyTo(mainContainer);
        previousDisplayingType = null;
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    // Reports the menu height to the listener once the layout is done.
    private void notifyMenuHeightOnLayout() {
        // The one-shot listener removes itself on the first layout pass, so getMenuHeight is read
        // after that layout and reported only once per call.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MainActivityMenuView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (MainActivityMenuView.this.listener != null) {
                    MainActivityMenuView.this.listener.onMenuHeightChanged(MainActivityMenuView.this.getMenuHeight());
                }
            }
        });
    }

    private void onOrderButtonsAnimated() {
        bottomView.onAnimationFinished();
    }

    /**
     * Declares throws Exception because it is invoked inside an RxJava Action lambda, whose run
     * method may throw.
     */
    private void enableClicks() throws Exception {
        clickEnabled = true;
    }

    private boolean canShrinkMainContainer(boolean force) {
        int mainPositionHeight = dragAnimator.getMainPositionHeight();
        ViewGroup.LayoutParams layoutParams = mainContainer.getLayoutParams();
        // Example: with force false and heightLocked true, the result is false whatever the swipe.
        // A layout height of MATCH_PARENT (-1) or WRAP_CONTENT (-2) never exceeds a non-negative
        // main-position height.
        return (force || !heightLocked)
                && bottomSheetHelper == SwipeDetector.SwipeDirection.DOWN
                && layoutParams.height > mainPositionHeight;
    }

    /**
     * Acts only when the default background is not already set, which avoids setting the same
     * resource again. It leaves exactly one of the three background flags true.
     */
    private void resetBackground() {
        if (!defaultBackgroundSet) {
            defaultBackgroundSet = true;
            alternateBackgroundSet = false;
            customBackgroundSet = false;
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    /**
     * CAN_USE_DESTINATION requires destination enabled, JaldaTo mode off, and a selected crew type
     * that is not without destination. A null crew type counts as having a destination, so with
     * the two settings allowing it, the result is CAN_USE_DESTINATION.
     */
    private void updatePreScreenDisplayType() {
        CrewType crewType = SessionManager.getInstance().getSelectedCrewType();
        boolean withoutDestination = crewType != null && crewType.isWithoutDestination();
        MenuPreScreenView.DisplayType preScreenType;
        if (AppPreferences.getInstance().isDestinationEnabled()
                && !TransportModeSettings.getInstance().isJaldaToMode()
                && !withoutDestination) {
            preScreenType = MenuPreScreenView.DisplayType.CAN_USE_DESTINATION;
        } else {
            preScreenType = MenuPreScreenView.DisplayType.NOT_USE_DESTINATION;
        }
        preScreenView.setDisplayType(preScreenType);
    }

    @Override
    public void onCrewTypeChanged() {
        // Recomputes the displaying type for the new crew before enabling animation and redrawing,
        // then asks the listener to hide the driver.
        updateDisplayingTypeForCrew();
        setNeedToUseAnimation(true);
        updateViews();
        if (listener != null) {
            listener.hideDriver();
        }
    }

    @Override
    public void onOptionsChanged() {}

    @Override
    public void onOrderReset() {
        CrewType crewType = SessionManager.getInstance().getSelectedCrewType();

        // A bus crew type resets both the buttons and the menu to BUS_SELECTED, and any other type
        // resets them to NOTHING_SELECTED. With no selected crew type, this step leaves the
        // displaying type as it is.
        if (crewType != null) {
            if (crewType.isBus()) {
                if (bottomView != null) {
                    bottomView.setDisplayingType(ButtonsDisplayingType.BUS_SELECTED);
                }
                setDisplayingType(MenuDisplayingType.BUS_SELECTED);
            }
            else {
                if (bottomView != null) {
                    bottomView.setDisplayingType(ButtonsDisplayingType.NOTHING_SELECTED);
                }

                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
            }
        }

        // Pages are reset only while the pager is attached to a window.
        if (crewGroupDetailPager != null && crewGroupDetailPager.isAttachedToWindow()) {
            crewGroupDetailPager.resetPages();
        }

        if (mainView != null) {
            mainView.resetAddresses();
        }

        if (listener != null) {
            listener.showDialog();
        }

        resetToNothingSelected();

        if (TransportModeSettings.getInstance().isJaldaToMode()) {
            bottomSheetView.reload();
        }

        // Refreshes the existing pagerView after every reset.
        pagerView.updateViews();
        setNeedToUseAnimation(true);

        // Both the first child and the container itself follow isDisplayingInteractive. This line
        // requires bottomContainer to hold at least one child.
        bottomContainer.getChildAt(0).setVisibility(isDisplayingInteractive() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(!isDisplayingInteractive() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pagerView check skips the rebind when the view is attached before initViews has
        // created the pager.
        if (callbacks.size() == 0 && pagerView != null) {
            setupDataBinding();
        }
        if (!clickEnabled) {
            enableClicksDelayed();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // CompositeDisposable.clear disposes every subscription but keeps the container usable, so
        // its size drops to 0 and the next attach rebinds.
        callbacks.clear();
        super.onDetachedFromWindow();
    }

    public boolean isDragStarted() {
        return dragStarted;
    }

    @Override
    public void onCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Unlike showEditingAllAddresses, this animates the change and updates the button bar, but it
     * neither moves the drag nor clears any container.
     */
    @Override
    public void onEditAllAddresses() {
        MenuDisplayingType type = MenuDisplayingType.EDITING_ALL_ADDRESS;
        setDisplayingType(type);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(type);
        updateViews();
    }

    @Override
    public boolean isIdleState() {
        return displayingType == MenuDisplayingType.NOTHING_SELECTED
                || displayingType == MenuDisplayingType.PRE_SCREEN;
    }

    public boolean isPreScreenMode() {
        // Stricter than isIdleState: PRE_SCREEN with the pre-screen preference off is idle but not
        // pre-screen mode.
        return AppPreferences.getInstance().isPreScreenEnabled()
                && displayingType == MenuDisplayingType.PRE_SCREEN;
    }
}
