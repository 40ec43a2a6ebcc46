package ru.zenrenix.taxophone.view.view.main_menu;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import analytics.EventsTracker;

import config.ServiceConfig;

import dialogs.AlertDialogs;

import helpers.ScreenUtils;

import drag.DragParamsFactory;
import drag.TouchEventParams;

import java.util.List;

import logging.AppLogger;

import menu.MapScreen;
import menu.MenuDisplayingType;
import menu.SavedAddressType;

import ordering.OrderManager;

import requirements.RequirementsProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.InterceptListener;

import session.UserSession;

import settings.Settings2;

import app.jaldato.view.FavoriteAddressesView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import jaldato.JaldaToOptionsView;
import app.jaldato.view.JaldaToView;

public class MainMenuView2 extends BaseView implements
        AddressSelectionView.AddressSelectionListener,
        ExpandableButtonsView.ButtonsListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        MenuOptionsView.MenuOptionsListener,
        MainMenuView.MainMenuListener,
        JaldaToView.Listener,
        JaldaToMenuView.JaldaToListener,
        RatingView.Listener,
        InterceptListener.Listener,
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
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.ComboListener,
        OfferView.Listener,
        InvoiceView.Listener,
        EditView.EditListener {

    private JaldaToOptionsView jaldaToOptionsView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderPagerView pagerView;
    private PreOrderView preOrderView;
    private SelectRequirementsView bannerView;
    private MenuCommentView commentView2;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private OfferView offerView;
    private View contentView;
    private InvoiceView invoiceView;
    private EditView editView;
    private ServiceConfig actionQueue;
    private ScreenTransitions transitions;
    private JaldaToController clickHandler;
    private MainMenuListener listener;
    private MenuDisplayingType displayingType;
    private MenuDisplayingType previousDisplayingType2;
    private ViewGroup allMenuContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout interceptableLayout;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomViewContainer;
    private AddressSelectionView mainView;
    private ExpandableButtonsView bottomView;
    private MenuControlsView bonusPanel;
    private CrewTypeSelectView crewTypesView;
    private boolean menuInitialized;
    private CrewGroupTypeView superGroupView;
    private JaldaToView bottomSheetView;
    private JaldaToMenuView addressesListView;
    private RatingView ratingView;
    private FavoriteAddressesView favoriteAddressesView;
    private final io.reactivex.disposables.CompositeDisposable callbacks = new io.reactivex.disposables.CompositeDisposable();
    private final io.reactivex.subjects.BehaviorSubject<Integer> displayingTypeSubject = io.reactivex.subjects.BehaviorSubject.create();
    private int crewTypesPanelHeight = -1;

    // Runs the screen transition for the current displaying type
    private void onDisplayingTypeChanged() {
        // Returns before logging because name() would throw on a null type. With no type set, the
        // listener gets no height update and nothing transitions.
        if (displayingType == null) {
            return;
        }
        AppLogger.getInstance().log(MainMenuView2.class, displayingType.name());
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            // The new menu height is reported before the transition starts, and partial selection
            // of crew types is cleared on every change of type.
            menuListener.onMenuHeightChanged(getMenuHeight());
        }
        CrewTypeSelectView typesView = crewTypesView;
        if (typesView != null) {
            typesView.setPartialSelectable(false);
        }
        switch (displayingType) {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
                transitions.showSuggestedAddresses();
                return;
            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
                transitions.showAddressSelection();
                return;
            case NOTHING_SELECTED:
                transitions.showNothingSelected();
                return;
            case SELECTING_REQUIREMENTS:
                transitions.showPagerPage(MenuDisplayingType.SELECTING_REQUIREMENTS,
                        pagerView.getPagerAdapter().requirementsPageIndex);
                return;
            case SELECTING_CREW_TYPE:
                transitions.showCrewTypeSelection();
                return;
            case SELECTING_PAYMENT_OPTIONS:
                transitions.showPagerPage(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                return;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                clickHandler.showAddingComment();
                return;
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                clickHandler.showOptions();
                return;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                clickHandler.showAvailableTransport();
                return;
            case ADDING_SPECIAL_TRANSPORT:
                clickHandler.showAddingTransport();
                return;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                clickHandler.showWorkTypeSelection();
                return;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                clickHandler.showAttrsSelection();
                return;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                clickHandler.showWorkTimeSelection();
                return;
            case SELECTING_PRE_ORDER_TIME:
                transitions.showPagerPage(MenuDisplayingType.SELECTING_PRE_ORDER_TIME,
                        pagerView.getPagerAdapter().preOrderPageIndex);
                return;
            case ADDING_COMMENT:
                transitions.transitionToDetailView(MenuDisplayingType.ADDING_COMMENT, commentView2);
                return;
            case ADDING_PHONE:
                transitions.transitionToDetailView(MenuDisplayingType.ADDING_PHONE, phoneToDialView);
                return;
            case EDITING_ALL_ADDRESS:
                transitions.showAllAddressesEditing();
                return;
            case PARTNER:
                transitions.showPartnerCrewSelection();
                return;
            case SELECTING_CREW:
                transitions.showCrewSelection();
                return;
            case CODE_INPUT:
                transitions.transitionToBonusView(MenuDisplayingType.CODE_INPUT, codeInputView);
                return;
            case BONUS_SELECT:
                transitions.transitionToBonusView(MenuDisplayingType.BONUS_SELECT, bonusView);
                return;
            case ADDING_ENTRANCE:
                // The same displaying type opens a different entrance input depending on whether
                // special transport mode is on.
                if (Settings2.getInstance().isJaldaToMode()) {
                    clickHandler.showEntranceInput();
                    return;
                }
                transitions.showEntranceInput();
                return;
            case BUS_SELECTED:
                transitions.showBusSelected();
                return;
            case INVOICE_AMOUNT:
                transitions.showInvoiceAmount();
                return;
            case AUCTION:
                transitions.showAuction();
                return;
            case OFFER:
                transitions.showOfferCrewSelection();
                return;
            case PRE_SCREEN:
                transitions.showPreScreen();
                return;
            case BECOME_DRIVER:
                transitions.showBecomeDriver();
                return;
            case FRAME_PARTNER:
                transitions.showPartnerCrewType();
                return;
            // Types without a case are logged and reported like the others but start no
            // transition.
            default:
                return;
        }
    }

    private void onPrimaryViewClick(View view) {
        MenuControlsView panel = this.bonusPanel;
        if (panel != null) {
            panel.onBackClick();
        }
    }

    private void logPreOrderOpenEvent() {
        // No event is logged while analytics is disabled.
        if (OrderManager.getInstance().isAnalyticsEnabled()) {
            EventsTracker.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void updatePagerVisibility() {
        MenuDisplayingType type = displayingType;
        if (type != null) {
            int visibility;
            switch (type) {
                case SELECTING_CREW_TYPE:
                    // INVISIBLE keeps the pager's layout space, while GONE frees it. In full mode
                    // with one crew type or none, the pager keeps its space but is not shown.
                    // Every type other than SELECTING_CREW_TYPE removes it from layout.
                    visibility = OrderManager.getInstance().isFullMode()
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

    private void onSecondaryViewClick(View view) {
        // Closes the code input first, then tells the bottom view, so its buttons can update after
        // the input is gone.
        CodeInputView inputView = codeInputView;
        if (inputView != null) {
            inputView.onBackClick();
        }
        ExpandableButtonsView buttonsView = this.bottomView;
        if (buttonsView != null) {
            buttonsView.onCodeInputClosed();
        }
    }

    private void showBottomView() {
        // A null tag means no height has been stored yet. A non-null tag holds the measured height
        // as an Integer, so the view is measured only once.
        if (bottomView.getTag() == null) {
            setViewTag(AnimationTypes.measureHeight(bottomView), bottomView);
        }
    }

    private void showBottomViewForState() {
        // In PRE_SCREEN the bottom view is attached and its container hidden at once, so it can be
        // measured without being shown. Otherwise it is attached only when it is missing, no
        // animation is running and the menu is in NOTHING_SELECTED.
        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
            if (bottomView.getTag() == null) {
                addViewToContainer(R.id.bottom_view_container, bottomView);
                hideContainer(R.id.bottom_view_container);
            }
        } else if (!isViewInContainer(R.id.bottom_view_container, bottomView) && !isAnimationRunning()
                && displayingType == MenuDisplayingType.NOTHING_SELECTED) {
            addViewToContainer(R.id.bottom_view_container, bottomView);
        }
    }

    private void onBonusViewClick(View view) {
        MenuBonusView menuBonusView = bonusView;
        if (menuBonusView != null) {
            menuBonusView.onBackClick();
        }
        ExpandableButtonsView buttonsView = this.bottomView;
        if (buttonsView != null) {
            buttonsView.onBonusSelectClosed();
        }
    }

    private void setDisplayingTypeFromAddressType() {
        SavedAddressType type = SavedAddressesProvider.getInstance().getSelectedAddressType();
        // Any other address type, including null, leaves the displaying type unchanged.
        if (type == SavedAddressType.DEPARTURE) {
            setDisplayingType(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS);
        } else if (type == SavedAddressType.ARRIVAL) {
            setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS);
        }
    }

    private void onOfferViewClick(View view) {
        OfferView view1 = offerView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void showCrewTypesView() {
        if (crewTypesView.getTag() == null) {
            setViewTag(AnimationTypes.measureHeight(crewTypesView), crewTypesView);
        }
    }

    private void showCrewTypesViewAnimated() {
        // Runs only when the crew types panel is enabled, the view is not yet attached and its
        // height has not been stored. A second call before the layout pass therefore adds no
        // second listener.
        if (actionQueue.isCrewTypesPanelEnabled()
                && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)
                && crewTypesView.getTag() == null) {
            showCrewTypesViewForState();
            ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The listener removes itself before doing anything else, so the height is
                // measured once, after the first layout pass that follows attaching the view. It
                // fetches the observer again rather than reusing the captured one, which may no
                // longer be alive by then.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationTypes.measureHeight(crewTypesView);
                        setViewTag(height, crewTypesView);
                        // In PRE_SCREEN the container is hidden only after measuring, so the view
                        // is laid out at full size first and its stored height is not zero.
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            hideContainer(R.id.crew_types_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onInvoiceViewClick(View view) {
        InvoiceView view1 = invoiceView;
        if (view1 != null) {
            // The menu returns to payment options and refreshes only when an invoice view exists;
            // otherwise the click does nothing.
            view1.onBackClick();
            setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);
            refreshMenu();
        }
    }

    private void restoreDefaultRequirements() {
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        List<Requirement> selected = RequirementsProvider.getInstance().getRequirements(type, false, false);
        List<Requirement> defaults = RequirementsProvider.getInstance().getDefaultRequirements(type);
        // Defaults are applied only when the crew type has no requirements set, with null counting
        // as empty, and when defaults exist, so a user's own selection is never overwritten here.
        if ((selected == null || selected.isEmpty()) && defaults != null && !defaults.isEmpty()) {
            RequirementsProvider.getInstance().setRequirements(type, defaults);
        }
    }

    private void showBottomViewAnimated() {
        // Unlike the crew types panel, there is no enabled check here. The bottom view is always a
        // candidate for attaching.
        if (!isViewInContainer(R.id.bottom_view_container, bottomView) && bottomView.getTag() == null) {
            showBottomViewForState();
            ViewTreeObserver viewTreeObserver = bottomView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int height = AnimationTypes.measureHeight(bottomView);
                        setViewTag(height, bottomView);
                        if (displayingType == MenuDisplayingType.PRE_SCREEN) {
                            hideContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    private void onPagerViewClick(View view) {
        OrderPagerView view1 = pagerView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void resetToNothingSelected() {
        MenuDisplayingType type = MenuDisplayingType.NOTHING_SELECTED;
        setDisplayingType(type);
        setTabsAndButtonDisplayingType(type);
    }

    private BaseView getCrewGroupDetailView() {
        // In crew group type mode the group view is shown; otherwise the detail pager is used.
        if (actionQueue.isCrewGroupTypeMode()) {
            return superGroupView;
        }
        return crewGroupDetailPager;
    }

    private int getMainContainerHeight() {
        // The value is in dp and converted to pixels for the current density, so 60 dp is 180 px
        // at a density of 3.0.
        return ScreenUtils.dpToPx(OrderManager.getInstance().isExtendedMainContainer() ? 120 : 60);
    }

    private int getMenuExpandedHeight() {
        int statusBarHeight = ScreenUtils.getStatusBarHeight();
        int actionBarHeight = (int) TaxophoneApplication.instance()
                .getResources()
                .getDimension(R.dimen.header_view_height_small);
        // The expanded menu fills the screen below the status bar and the small header. For
        // example, 2000 - 60 - 150 = 1790 px.
        return ScreenUtils.getScreenHeight() - statusBarHeight - actionBarHeight;
    }

    private int getPaymentPagerIndex() {
        // In full mode, returning from INVOICE_AMOUNT always lands on the payment page. Otherwise,
        // with no requirements, no cashless and no bonus payment, the requirements page is opened
        // instead. Outside full mode it is always the payment page.
        if (OrderManager.getInstance().isFullMode()) {
            if (previousDisplayingType2 == MenuDisplayingType.INVOICE_AMOUNT) {
                return pagerView.getPagerAdapter().paymentPageIndex;
            }
            if (!RequirementsProvider.getInstance().hasRequirements()
                    && !OrderManager.getInstance().hasCashlessPayment()
                    && !OrderManager.getInstance().hasBonusPayment()) {
                return pagerView.getPagerAdapter().requirementsPageIndex;
            }
            return pagerView.getPagerAdapter().paymentPageIndex;
        }
        return pagerView.getPagerAdapter().paymentPageIndex;
    }

    private Bundle getRequirementsEventBundle() {
        CrewType type = UserSession.getInstance().getSelectedCrewType();
        List<Requirement> list = RequirementsProvider.getInstance().getRequirements(type, true, true);
        Bundle bundle = new Bundle();
        // The flag is sent as the string "true" or "false", and a null list counts as "false".
        bundle.putString("requirements_selected", list != null && !list.isEmpty() ? "true" : "false");
        return bundle;
    }

    private int getTargetMainScreenHeight() {
        int mainContainerHeight = getMainContainerHeight();
        // The target height is the main container plus the bottom view, plus the crew types view
        // only while that panel is visible. For example, 180 + 300 = 480 px, or 180 + 200 + 300 =
        // 680 px with the panel.
        return (actionQueue.isCrewTypesPanelVisible()
                ? mainContainerHeight + AnimationTypes.measureHeight(crewTypesView)
                : mainContainerHeight) + AnimationTypes.measureHeight(bottomView);
    }

    private View getViewToShow() {
        // This has a side effect: for INVOICE_AMOUNT the pager is switched to its payment page
        // before being returned.
        if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
            pagerView.setSelectedPage(pagerView.getPagerAdapter().paymentPageIndex);
            return pagerView;
        }
        if (isTrackListMode()) {
            return trackListView;
        }
        return comboAddressesView;
    }

    private void dispatchTouchToDetails(MotionEvent event) {
        // Only the first child of the intercepting layout receives the event. With no children, or
        // a null event, the touch is dropped.
        if (event != null && interceptableLayout.getChildCount() > 0) {
            View child = interceptableLayout.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    private void onEditViewClick(View view) {
        EditView view1 = editView;
        // Unsaved edits are dropped before leaving. Full mode always returns to NOTHING_SELECTED,
        // while other modes return to the type saved when address selection opened.
        if (view1 != null && view1.hasChanges()) {
            editView.discardChanges();
        }
        setDisplayingType(OrderManager.getInstance().isFullMode() ? MenuDisplayingType.NOTHING_SELECTED : previousDisplayingType2);
        refreshMenu();
    }

    private void openAddressSelection() {
        // The current type is saved before switching, so the PRE_SCREEN check below compares
        // against the type the menu is leaving.
        previousDisplayingType2 = displayingType;
        setDisplayingType(isTrackListMode() ? MenuDisplayingType.EDITING_ALL_ADDRESS
                : previousDisplayingType2 == MenuDisplayingType.PRE_SCREEN
                        ? MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED
                        : MenuDisplayingType.SELECTING_DEPARTURE_FROM_SUGGESTED);
    }

    private void dispatchTouchToMainContainer(MotionEvent event) {
        if (event != null) {
            bottomContainer.dispatchTouchEvent(event);
        }
    }

    private void onComboAddressesViewClick(View view) {
        MenuComboAddressesView view1 = comboAddressesView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void updatePagerWorkMode() {
        // If neither fast nor full mode is active, the pager keeps its current work mode.
        if (OrderManager.getInstance().isFastMode()) {
            pagerView.setWorkMode(OrderPagerView.WorkMode.FAST);
        } else if (OrderManager.getInstance().isFullMode()) {
            pagerView.setWorkMode(OrderPagerView.WorkMode.FULL);
        }
    }

    private void resetMainScreen() {
        setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
        // Each panel is added back only if missing, so repeated resets do not attach a view twice.
        // The crew types container is prepared before its view is added, while the bottom
        // container is prepared after.
        if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
            addViewToContainer(R.id.bottom_view_container, bottomView);
            AnimationTypes.prepareForAppearance(bottomViewContainer);
        }
        if (actionQueue.isCrewTypesPanelEnabled()) {
            if (!isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                AnimationTypes.prepareForAppearance(crewTypesContainer);
                addViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            hideContainer(R.id.crew_types_view_container);
        }
        // The main container is hidden before mainView is re-added, so it is not shown until a
        // later step makes it visible.
        hideContainer(R.id.main_view_container);
        if (!isViewInContainer(R.id.main_view_container, mainView)) {
            addViewToContainer(R.id.main_view_container, mainView);
        }
        // Opacity is restored to full in case the pre-screen view was faded earlier.
        preScreenView.setAlpha(1.0F);
        // In fast mode with compact buttons, the menu reopens with its buttons collapsed.
        if (OrderManager.getInstance().isFastMode() && OrderManager.getInstance().isCompactButtons()) {
            bottomView.setButtonsShown(false);
        }
        refreshMenu();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            // The listener hears onMainScreenOpened before the state is updated, and
            // setMainScreenVisible(true) only after.
            menuListener.onMainScreenOpened();
        }
        updateMainScreenState();
        MainMenuListener menuListener2 = listener;
        if (menuListener2 != null) {
            menuListener2.setMainScreenVisible(true);
        }
    }

    private void onJaldaToViewClick(View view) {
        JaldaToView view1 = this.bottomSheetView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void onJaldaToMenuViewClick(View view) {
        JaldaToMenuView view1 = this.addressesListView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void onJaldaToOptionsViewClick(View view) {
        JaldaToOptionsView view1 = jaldaToOptionsView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    // Stores the measured height of the view in its tag
    private void setViewTag(int height, View view) {
        // The tag doubles as a "measured" marker: once it is set, the show* methods skip
        // measuring. A null view is ignored.
        if (view != null) {
            view.setTag(Integer.valueOf(height));
        }
    }

    private TouchEventParams createTouchEventParams(MotionEvent event) {
        TouchEventParams params;
        // Track list mode and combo address mode use different drag parameters. The shared views,
        // the event and the crew type state are then filled in the same way.
        if (isTrackListMode()) {
            params = DragParamsFactory.createTrackListParams(displayingType);
        } else {
            params = DragParamsFactory.createComboParams(displayingType);
        }
        params.preScreenView = preScreenView;
        params.crewTypesView = crewTypesView;
        params.bottomView = bottomView;
        params.motionEvent = event;
        params.crewTypesState = UserSession.getInstance().getSelectedCrewTypeInfo();
        return params;
    }

    private void onCommentViewClick(View view) {
        MenuCommentView view1 = commentView2;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private int calculateMenuHeight(boolean excludeBottomView) {
        OrderManager orderManager = OrderManager.getInstance();
        int headerHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);
        int totalHeight = allMenuContainer.getMeasuredHeight();
        int bottomHeight = bottomViewContainer.getMeasuredHeight();
        // With compact buttons in fast mode, the button row's height is taken off first, so only
        // the rest of the bottom container is excluded later.
        if (orderManager.isFastMode() && orderManager.isCompactButtons()) {
            bottomHeight -= bottomView.getButtonsViewHeight();
        }
        // Worked example: measured total 1800 px, header 150 px and corner radius 30 px give 1620
        // px. Excluding a bottom container of 400 px leaves 1220, and in fast mode a further
        // screen corner radius of 24 px leaves 1196.
        int height = totalHeight - headerHeight - cornerRadius;
        if (excludeBottomView) {
            height -= bottomHeight;
            if (orderManager.isFastMode()) {
                height -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return height;
    }

    private void onRatingViewClick(View view) {
        RatingView view1 = ratingView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void showMainContainer() {
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideMainContainer() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            // GONE is used rather than INVISIBLE, so the hidden container also frees its layout
            // space.
            bottomContainer.setVisibility(View.GONE);
        }
    }

    private void onFavoriteAddressesViewClick(View view) {
        FavoriteAddressesView view1 = this.favoriteAddressesView;
        if (view1 != null) {
            view1.onBackClick();
        }
    }

    private void showDetailsView() {
        // Details visibility changes only while the main container is visible; otherwise the call
        // has no effect.
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    private void hideDetailsView() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.GONE);
        }
    }

    private void resetToCrews() {
        resetMainScreen();
        MainMenuListener menuListener = listener;
        if (menuListener != null) {
            menuListener.showScreen(MapScreen.MAIN_SCREEN_CREWS);
            listener.onCrewsScreenOpened();
        }
    }

    private void showUnableToCancelOrderDialog(int messageResId) {
        // The dialog is shown only when the context is a BaseActivity; from any other context
        // nothing appears. It can be dismissed by tapping outside it.
        if (getContext() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getContext();
            new AlertDialogs.AlertDialogBuilder(activity).setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                    .setMessage(messageResId)
                    .setPositiveButton(android.R.string.ok, null).setCancelable(true)
                    .show(AlertDialogs.AlertDialogBuilder.defaultTag());
        }
    }
}
