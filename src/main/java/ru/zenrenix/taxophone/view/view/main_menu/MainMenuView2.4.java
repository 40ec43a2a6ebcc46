package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import session.UserSession;

import menu.MenuDisplayingType;
import menu.MenuState;
import menu.SavedAddressType;

import app.jaldato.view.CrewTypeMenuView;
import app.jaldato.view.ModeSelectView;
import app.jaldato.view.MenuFooterView;
import app.jaldato.view.RatingView;
import app.jaldato.view.JaldaToMenuView;
import app.jaldato.view.JaldaToView;
import app.jaldato.view.FavoriteAddressesView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;

import ordering.OrderManager;

import app.crew.Crew;

import analytics.AddressSource;

import settings.Settings2;

import services.ServiceConfig;

import cities.City;

import config.AppConfig;

import dialogs.AlertDialogs;

/**
 * The main menu view, acting as listener for its child views. The current screen is held in
 * displayingType, with the one before it in previousDisplayingType2. Collapse and expand are gated
 * by dragStarted.
 */
public class MainMenuView2 extends BaseView implements AddressSelectionView.AddressSelectionListener, BottomView.BottomViewListener, CrewTypesView.CrewTypeSelectListener, MenuOptionsView.MenuOptionsListener, MainMenuView.MainMenuListener, JaldaToView.JaldaToViewListener, JaldaToMenuView.JaldaToListener, RatingView.RatingListener, TouchDetector.TouchListener, OrderPagerView.OrderPagerListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, PreOrderView.PreOrderViewListener, SelectRequirementsView.SelectRequirementsListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialView.PhoneToDialListener, FavoriteAddressesView.FavoriteAddressesListener, CrewGroupTypeView.CrewGroupTypeListener, ModeSelectView.ModeSelectListener, MenuFooterView.MenuFooterListener, MenuControlsView.MenuControlsListener, MenuBonusView.BonusListener, CodeInputView.CodeInputListener, MainMenuCallback, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.ComboAddressesListener, OfferView.OfferListener, InvoiceView.InvoiceListener, EditView.EditListener {

    private ViewGroup topContainer;
    private ViewGroup bottomContainer;
    private InterceptableFrameLayout mainContainer;
    private BottomView bottomView;
    private MainMenuDragAnimator dragAnimator;
    private JaldaToMenuView addressesListView;
    private AddressSelectionView mainView;
    private OrderPagerView pagerView;
    private TabLayout tabLayout;
    private ViewGroup crewTypesContainer;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private MenuComboAddressesView comboAddressesView;
    private OfferView addressesView;
    /**
     * Set by onMenuOpened. Cleared by expandMenu, and by collapseMenu only in the pre-screen and
     * nothing-selected types.
     */
    private boolean dragStarted;
    private SwipeDetector.SwipeDirection bottomSheetHelper;
    private JaldaToView bottomSheetView;
    private CrewTypesView crewTypesView;
    private PreOrderView preOrderView;
    private MenuControlsView bonusPanel;
    private ModeSelectView commentView;
    private InvoiceView invoiceView;
    private PhoneToDialView phoneToDialView;
    private ViewGroup bottomViewContainer;
    private RatingView addressView;
    private FavoriteAddressesView paymentOptionsView;
    private CrewGroupTypeView superGroupView;
    private boolean isDragging;
    private boolean dragHandled;
    private CrewTypeMenuView activeDetailsPresenter;
    /**
     * Starts true and is cleared at the end of collapseMenu and expandMenu.
     */
    private boolean animationRunning = true;
    private MainMenuListener listener;
    private boolean autoExpandEnabled;
    private boolean firstAddressEdit = true;
    private MenuDisplayingType displayingType;
    private MenuFooterView workTimeView;
    private boolean bottomEnabled = true;
    private boolean additionalGroupForced = false;
    private boolean bottomSeparatorForced = false;
    private ServiceConfig actionQueue;
    /**
     * Holds the displaying type that was current before the most recent setDisplayingType call.
     */
    private MenuDisplayingType previousDisplayingType2;
    private boolean needToMeasureView;
    private boolean auctionEnabled;
    private boolean menuRestored;

    @Override
    public void onPause() {
        if (activeDetailsPresenter != null) {
            activeDetailsPresenter.applyCrewType();
        }
    }

    @Override
    public void onCancel2() {
        if (this.listener != null) {
            listener.notifyChanged();
        }
    }

    @Override
    public void onCrewSelectionDone() {
        sendOrderComment();
    }

    public void lockMenu() {
        autoExpandEnabled = true;
    }

    @Override
    public void onReset() {
        // The reset is forwarded only while isNotAuction() holds.
        if (listener != null && isNotAuction()) {
            listener.reset();
        }
    }

    @Override
    public void onClear() {
        // The combo view is switched to arrival before refreshDisplay. onClose switches it after.
        setNeedToUseAnimation(true);
        if (this.comboAddressesView != null) {
            this.comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();
        if (listener != null) {
            listener.expandSheet();
        }
    }

    public void setFooterVisible(boolean visible) {
        bottomView.setFooterVisible(visible);
    }

    public void refreshCrewGroups() {
        addressesListView.reload();
    }

    @Override
    public void onAddPhoneRequested() {
        setDisplayingType(MenuDisplayingType.ADDING_PHONE);
        refreshDisplay();
    }

    @Override
    public void onCrewTypeRequested() {
        // The bottom view is not rebound when the previous type was bus selection or crew type
        // selection.
        if (listener != null && previousDisplayingType2 != MenuDisplayingType.BUS_SELECTED && previousDisplayingType2 != MenuDisplayingType.SELECTING_CREW_TYPE) {
            listener.bindBottomView(bottomView);
        }
    }

    public void resetAddressesView() {
        if (comboAddressesView != null) {
            comboAddressesView.reset(true);
        }
    }

    @Override
    public void collapseMenu() {
        if (dragStarted) {
            final View viewToShow = getViewToShow();
            // dragStarted is cleared only on this branch. In every other displaying type only
            // alphas are restored and the flag stays set, so a later expandMenu or collapseMenu
            // still runs.
            if (displayingType == MenuDisplayingType.PRE_SCREEN || displayingType == MenuDisplayingType.NOTHING_SELECTED) {
                dragStarted = false;

                // Running animations are cancelled first, so they cannot overwrite the alpha and
                // visibility set below.
                AnimationTypes.cancelAnimation(crewTypesContainer);
                AnimationTypes.cancelAnimation(bottomViewContainer);

                // If the sheet is not already at the top, the main view is shown again. If it is
                // at the top, only the first child of the main container is faded back in.
                if (dragAnimator.getPositionState() != BaseDragAnimator.Position.TOP_POSITION) {
                    showMainView(viewToShow);
                } else {
                    final View presetScreenView = mainContainer.getChildAt(0);
                    if (presetScreenView != null) {
                        presetScreenView.animate().alpha(1.0f).setDuration(150).start();
                    }
                }

                setMainContainerTargetHeight(viewToShow instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                bottomView.getAdditionalGroup().setVisibility(View.GONE);

                // With the combo addresses view, the bottom container is emptied and the tabs show
                // NOTHING_SELECTED. Otherwise the menu stays in address editing, with a compact
                // bottom view and dragging disabled.
                if (viewToShow instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
                    bottomView.setCompactMode(true);
                    setMainContainerDraggingState(false);
                }

                bottomView.refresh();

                crewTypesView.setAlpha(1.0f);
                bottomView.setAlpha(1.0f);
                topContainer.animate().alpha(1.0f).setDuration(150).start();
                if (listener != null) {
                    listener.showLoading();
                }

                switchToSuggestedMode();

                // The position is marked TOP only after the layout changes above. actionQueue is
                // then told the current displaying type, which this branch leaves unchanged.
                dragAnimator.setPositionState(BaseDragAnimator.Position.TOP_POSITION);
                actionQueue.onDisplayingTypeChanged(displayingType);
                setNeedToUseAnimation(true);
                additionalGroupForced = false;
                bottomSeparatorForced = false;
            } else {
                if (displayingType == MenuDisplayingType.SELECTING_CREW_TYPE) {
                    resetBackgroundState();
                    // new Handler() binds to the calling thread's looper, so this must be called
                    // on the UI thread. The transparent background is applied 500 ms after the
                    // reset.
                    new Handler().postDelayed(this::setTransparentBackground, 500);
                    crewGroupDetailPager.animate().alpha(1f).setDuration(150).start();
                    bottomView.animate().alpha(1f).setDuration(150).start();

                    mainContainer.animate().alpha(1f).setDuration(150).start();
                    View pageFrame = mainContainer.getChildAt(0);
                    if (pageFrame != null && pageFrame.getAlpha() < 1) {
                        pageFrame.animate().alpha(1f).setDuration(150).start();
                    }

                } else if (displayingType == MenuDisplayingType.INVOICE_AMOUNT) {
                    // The invoice screen collapses back to payment options, and INVOICE_AMOUNT
                    // becomes the previous type.
                    setDisplayingType(MenuDisplayingType.SELECTING_PAYMENT_OPTIONS);

                    showMainView(viewToShow);
                    topContainer.animate().alpha(1f).setDuration(150).start();
                    View invoiceView = mainContainer.getChildAt(0);
                    if (invoiceView != null && invoiceView.getAlpha() < 1) {
                        invoiceView.animate().alpha(1f).setDuration(150).start();
                    }

                    if (OrderManager.getInstance().isAdditionalGroupEnabled()) {
                        AnimationTypes.cancelAnimation(bottomView.getAdditionalGroup());
                        bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        bottomView.getAdditionalGroup().animate().alpha(1f).setDuration(150).start();
                    }
                    if (bottomView.getAlpha() < 1) {
                        bottomView.animate().alpha(1f).setDuration(150).start();
                    }
                } else {
                    topContainer.animate().alpha(1f).setDuration(150).start();
                    View pageFrame = mainContainer.getChildAt(0);
                    if (pageFrame != null && pageFrame.getAlpha() < 1) {
                        pageFrame.animate().alpha(1f).setDuration(150).start();
                    }
                    if (bottomView.getAlpha() < 1) {
                        bottomView.animate().alpha(1f).setDuration(150).start();
                    }
                    // This local shadows the crewTypesView field. It is the first child of the
                    // crew types container, and may be null.
                    View crewTypesView = crewTypesContainer.getChildAt(0);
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
        // Cleared even when no drag was started.
        animationRunning = false;

    }

    @Override
    public void onPaymentOptionsRequested() {
        setState(MenuState.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onOrderAccepted(Crew crew) {
        // With a null crew or no listener, nothing happens and the order is not touched. Otherwise
        // the uuid is reset and the crew is stored before the menu state changes.
        if (crew != null && listener != null) {
            OrderManager.getInstance().resetUuid();
            OrderManager.getInstance().setCrewSelected(true);
            OrderManager.getInstance().getOrderInfo().setCrew(crew);
            setState(MenuState.NOTHING_SELECTED);
            listener.showList();
        }
    }

    public void showJaldaTo() {
        if (Settings2.getInstance().isJaldaToAvailable()) {
            // No refresh happens if this type is already displayed.
            if (displayingType != MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
                setDisplayingType(MenuDisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                refreshDisplay();
            }
        }
    }

    @Override
    public void onFamilyOpen() {
        if (listener != null) {
            listener.onPriceUpdated();
            Bundle bundle = new Bundle();
            // Logged with an empty bundle, and only when a listener is set.
            AddressSource.getInstance().logEvent("on_family_open", bundle);
        }
    }

    @Override
    public void refreshViews() {
        if (preOrderView != null) {
            preOrderView.refresh();
        }

        if (bottomView != null) {
            bottomView.refresh();
        }
    }

    @Override
    public void openFavorites() {
        FavoriteActivity.start(getContext());
    }

    @Override
    public void refreshRequirements2() {
        if (OrderManager.getInstance().isPreOrder()) {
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
        if (listener != null) {
            listener.onRequirementsChanged();
        }
    }

    /**
     * Setting dragStarted arms both collapseMenu and expandMenu. Bottom, main and none positions
     * all switch the combo view to departure, while the top position leaves its display type as it
     * is.
     */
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

        // Acts only for pre-orders once the pager exists. It toggles between requirements and
        // nothing selected, and refreshDisplay runs only when leaving requirements.
        if (OrderManager.getInstance().isPreOrder() && pagerView != null) {
            if (displayingType != MenuDisplayingType.SELECTING_REQUIREMENTS) {
                pagerView.setSelectedPage(pagerView.getPagerAdapter().requirementsPage);
                setTabsAndButtonDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
                setDisplayingType(MenuDisplayingType.SELECTING_REQUIREMENTS);
            } else {
                setTabsAndButtonDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                setDisplayingType(MenuDisplayingType.NOTHING_SELECTED);
                refreshDisplay();
            }
        }
    }

    @Override
    public boolean isAddingEntrance() {
        return displayingType == MenuDisplayingType.ADDING_ENTRANCE;
    }

    @Override
    public void refreshBonus() {
        bottomView.refreshBonus();
    }

    public void setFooterState(boolean state) {
        if (bottomView != null) {
            // auctionEnabled is recorded only when the bottom view exists.
            auctionEnabled = state;
            bottomView.setFooterState(state);
        }
    }

    @Override
    public void onInvoiceRequested() {
        // The invoice screen opens only when the listener reports that a crew is selected.
        if (listener != null && listener.isCrewSelected()) {
            setDisplayingType(MenuDisplayingType.INVOICE_AMOUNT);
            refreshDisplay();
        }
    }

    @Override
    public void onClose() {
        setNeedToUseAnimation(true);
        setDisplayingType(MenuDisplayingType.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.hideKeyboard();
        }
    }

    @Override
    public void expandMenu() {
        // Runs only after onMenuOpened has set dragStarted. The flag is cleared at once, so
        // further calls do nothing until the menu is opened again.
        if (dragStarted) {
            dragStarted = false;

            AnimationTypes.cancelAnimation(bottomViewContainer);
            AnimationTypes.cancelAnimation(bottomView);

            // These are read once, before any of the view changes that follow.
            boolean isPreheating = OrderManager.getInstance().isPreheating();
            boolean isPreOrder = OrderManager.getInstance().isPreOrder();
            boolean isUserLogin = UserSession.getInstance().isLoggedIn();

            if (comboAddressesView != null) {
                // Event sending is switched off around finishView, so that finishing here emits no
                // finish event. It is switched back on straight away for later user-driven
                // finishes.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.finishView();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (addressesView != null) {
                addressesView.setCanSendFinishViewEvent(false);
                addressesView.finishView();
                addressesView.setCanSendFinishViewEvent(true);
            }

            // Pending order changes are applied before the bottom view is restored and refreshed
            // below.
            if (OrderManager.getInstance().hasPendingChanges()) {
                OrderManager.getInstance().applyPendingChanges();
            }

            if (isPreheating) {
                bottomView.setCompactMode(false);
            }

            AnimationTypes.cancelAnimation(mainContainer);
            AnimationTypes.cancelAnimation(crewTypesContainer);
            AnimationTypes.cancelAnimation(bottomViewContainer);

            crewTypesView.resetSelection();
            // Crew types are refreshed 250 ms after the selection reset, rather than right away.
            crewTypesView.postDelayed(this::refreshCrewTypes, 250);

            topContainer.removeAllViews();
            topContainer.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);

            // A logged-in user gets showBusSelectedLayout and an early return. Everything below is
            // then skipped: the MAIN position state, attaching the bottom view, and clearing the
            // forced flags and animationRunning.
            if (isUserLogin) {
                showBusSelectedLayout();
                return;
            }

            resetDisplayingType();
            setWhiteBackground();

            if (bottomViewContainer.getVisibility() != View.VISIBLE) {
                bottomViewContainer.setVisibility(View.VISIBLE);
            }

            mainView.animate().alpha(1.0f).setDuration(150).start();
            bottomView.animate().alpha(1.0f).setDuration(150).start();
            // The top container was already set to GONE above. This fade only leaves its alpha at
            // 0 for the next time it is shown.
            topContainer.animate().alpha(0.0f).setDuration(150).start();

            if (actionQueue.isCrewTypesEnabled()) {
                crewTypesView.animate().alpha(1.0f).setDuration(150).start();
                // Taking the larger of the measured and the original height keeps the crew types
                // view from animating shorter than its original height.
                final int height = Math.max(AnimationTypes.measureHeight(crewTypesView), crewTypesView.getViewOriginalHeight());
                AnimationTypes.animateHeight(crewTypesView, height);
            }

            if (isPreheating && OrderManager.getInstance().isAdditionalGroupEnabled()) {
                // The additional group is made visible only when coming from one of these types.
                // The fade, the height animation and turning off compact mode run in either case.
                MenuDisplayingType savedType = previousDisplayingType2;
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
                    bottomView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
                bottomView.getAdditionalGroup().animate().alpha(1.0f).setDuration(150).start();
                // This is a measured height, used as the target for the height animation.
                final int width = AnimationTypes.measureHeight(bottomView.getAdditionalGroup());
                AnimationTypes.animateHeight(bottomView.getAdditionalGroup(), width);
                bottomView.getBottomSeparator().setTag(null);
                bottomView.setCompactMode(false);
            }

            if (isPreOrder) {
                MenuDisplayingType savedType = previousDisplayingType2;
                if (savedType == MenuDisplayingType.SELECTING_REQUIREMENTS ||
                        savedType == MenuDisplayingType.SELECTING_CREW_TYPE ||
                        savedType == MenuDisplayingType.SELECTING_PAYMENT_OPTIONS ||
                        savedType == MenuDisplayingType.SELECTING_PRE_ORDER_TIME ||
                        savedType == MenuDisplayingType.INVOICE_AMOUNT) {
                    bottomView.getBottomSeparator().setAlpha(1.0f);
                    bottomView.getBottomSeparator().setVisibility(View.VISIBLE);

                    // getDimension returns pixels as a float, and the cast truncates. For example,
                    // 12.75 px becomes 12.
                    final int height = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    AnimationTypes.animateHeight(bottomView.getBottomSeparator(), height);

                    if (previousDisplayingType2 == MenuDisplayingType.INVOICE_AMOUNT) {
                        AnimationTypes.cancelAnimation(preOrderView);
                    }
                }
            }

            if (actionQueue.isCrewTypesEnabled() && !isViewInContainer(R.id.crew_types_view_container, crewTypesView)) {
                attachViewToContainer(R.id.crew_types_view_container, crewTypesView);
            }

            if (!actionQueue.isCrewTypesEnabled() && isPreOrder) {
                crewTypesContainer.removeAllViews();
            }

            if (!isViewInContainer(R.id.bottom_view_container, bottomView)) {
                attachViewToContainer(R.id.bottom_view_container, bottomView);
            }

            bottomContainer.setVisibility(VISIBLE);
            crewTypesView.setVisibility(VISIBLE);
            bottomView.setVisibility(VISIBLE);

            dragAnimator.setPositionState(BaseDragAnimator.Position.MAIN_POSITION);

            // The saved state is restored before refresh, so the refresh draws the restored state.
            bottomView.restoreState();
            bottomView.refresh();

            if (dragAnimator.getPositionState() == BaseDragAnimator.Position.MAIN_POSITION) {
                showMainView(mainView);
            }

            setMainContainerDraggingState(true);
            actionQueue.onDisplayingTypeChanged(displayingType);

            if (listener != null) {
                listener.hideDriver();
                listener.showLoading();
            }

            additionalGroupForced = false;
            bottomSeparatorForced = false;
        }
        // Reached only when no drag was started or the user is not logged in.
        animationRunning = false;
    }

    public void setDisplayingType(MenuDisplayingType type) {
        // A null type is ignored, and the previous and current types keep their values.
        if (type != null) {
            // The previous type is recorded even when the new type equals the current one. Setting
            // the same type twice leaves both fields holding that type.
            previousDisplayingType2 = displayingType;
            displayingType = type;

            if (displayingType == MenuDisplayingType.SELECTING_ARRIVAL_ADDRESS) {
                // This is called only for the two explicit address selection types, each with its
                // matching saved address type.
                SavedAddressesProvider.B().c0(SavedAddressType.ARRIVAL);
            } else if (displayingType == MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS) {
                SavedAddressesProvider.B().c0(SavedAddressType.DEPARTURE);
            }

            setSelectedAddressType(type);
            setTabsAndButtonDisplayingType(type);

            if (topContainer != null) {
                // The click listener is rebuilt for every new displaying type.
                topContainer.setOnClickListener(getClickListenerFor(displayingType));
            }

            if (listener != null) {
                listener.setSelectionState(type);
            }
        }
    }

    @Override
    public void onCrewTypesChanged() {
        if (listener != null) {
            listener.showRoute();
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void onTrackSelected() {

    }

    @Override
    public void enablePagerScroll() {
        pagerView.setScrollable(true);

    }

    @Override
    public void setMainContainerDraggingState(boolean state) {
        mainContainer.setInterceptable(state);
    }

    public void setNeedToMeasureView(boolean state) {
        needToMeasureView = state;
    }

    @Override
    public void setPagerState(boolean state) {
        pagerView.setScrollable(state);

    }

    public void setPagerVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setScreenHeight(int height) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(height);
        }
    }

    @Override
    public void onPhoneDialogClosed() {
        if (pagerView != null) {
            pagerView.updatePages();
            pagerView.refresh();
            pagerView.setSelectedPage(pagerView.getPagerAdapter().defaultPage);
        }

        if (OrderManager.getInstance().isPreOrder()) {
            showRequirementsSelection();

            if (preOrderView != null) {
                preOrderView.refresh();
            }
        }
        if (listener != null) {
            listener.showSummary();
        }

    }

    /**
     * An empty number clears the phone to dial. An invalid one shows a dialog and returns without
     * changing state; if the context is not an AppCompatActivity, the method returns silently. A
     * valid number is stored, and the menu moves to requirements selection.
     */
    @Override
    public void onPhoneConfirmed() {
        String phone = phoneToDialView.getPhoneNumber();

        if (TextUtils.isEmpty(phone)) {
            OrderManager.getInstance().setPhoneToDial(null);
        } else if (!AppConfig.getInstance().isValidPhone(phone)) {
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) getContext();
                // The dialog cannot be cancelled, so the user has to choose one of its two
                // buttons.
                new AlertDialogs.AlertDialogBuilder(appCompatActivity)
                        .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                        .setMessage(R.string.phone_to_dial_dialog_error)
                        .setPositiveButton(R.string.phone_to_dial_dialog_error_positive_btn, this::hideComment)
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
        // Ignored when the order has no auction.
        if (OrderManager.getInstance().getAuction() != null) {
            setTabsAndButtonDisplayingType(MenuDisplayingType.AUCTION);
            setDisplayingType(MenuDisplayingType.AUCTION);
            refreshDisplay();
        }
    }

    public void applyPaymentChange() {
        if (bonusPanel != null) {
            bonusPanel.applyChanges();
        }
    }

    @Override
    public void onFooterProgressChanged(double distanceLeft) {
        if (bottomView != null && bottomView.isAttachedToWindow()) {
            // The footer button is on only while distanceLeft is positive. Updates are dropped
            // while the bottom view is detached.
            bottomView.setFooterButtonState(distanceLeft > 0.0d);
        }
    }

    @Override
    public void onReturnToTrack() {
        dragHandled = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onPhoneViewClosed() {
        if (commentView != null) {
            commentView.update();
        }
    }

    public void updateFooter() {
        bottomView.updateFooter();

    }

    @Override
    public void onEditAllAddress() {
        setDisplayingType(MenuDisplayingType.EDITING_ALL_ADDRESS);
        refreshDisplay();
    }

    public void scrollDetailsToStart() {
        if (pagerView != null) {
            pagerView.scrollToStart();
        }
    }

    @Override
    public void onTariffChanged(City city) {

    }

    @Override
    public void onMapReady() {

    }
}
