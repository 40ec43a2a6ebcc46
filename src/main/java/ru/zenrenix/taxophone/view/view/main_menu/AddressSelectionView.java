/*
 * Shows a departure address row above optional arrival rows, and sizes itself to 60dp collapsed or
 * 120dp expanded according to OrderManager.isArrivalAddressVisible(). Clicks on the departure row
 * and events from ArrivalAddressViews, for which this view is the listener, are forwarded to a
 * host AddressSelectionListener. The host also runs the expand and collapse animations, which
 * updateDividers starts when the measured height disagrees with the order state. When
 * needAnimation is set, refresh leaves the size to those animations instead of snapping it.
 * setDisplayingType must be called before setLoading, because setLoading reads the stored type.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import addresses.AddressDisplayingType;
import menu.MenuDisplayingType;

import menu.SavedAddressType;

import analytics.AddressSource;

import helpers.ScreenUtils;

import settings.Settings2;

import session.UserSession;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import ordering.OrderManager;

public class AddressSelectionView extends BaseView implements ArrivalAddressViews.Listener {
    /**
     * When true, refresh skips its immediate height change so an animation started through
     * updateDividers can resize the view; starts false.
     */
    private boolean needAnimation = false;

    /**
     * Callbacks for the hosting screen; animateExpand and animateCollapse receive every view that
     * must be resized, and isExpandable decides whether setExpandedHeight also grows the parent
     * container.
     */
    public interface AddressSelectionListener {
        void onCancel();
        void onArrivalRequested();
        void onDepartureEdit();
        void onEntranceClicked();
        void animateExpand(View arrivalViews, View departureContainer, View view,
                           View[] dividers, int heightFrom, int heightTo, PropertyAnimation.AnimationEndListener listener);
        void animateCollapse(View arrivalViews, View departureContainer, View view,
                             View[] dividers, int heightFrom, PropertyAnimation.AnimationEndListener listener);
        void onClose();

        boolean isExpandable();

        void onClear();
    }

    /**
     * May be null; every call site checks it before use.
     */
    private AddressSelectionListener listener;
    /**
     * Null until setDisplayingType runs; setLoading calls equals on it without a null check.
     */
    private MenuDisplayingType displayingType;

    private AddressView departureAddressView;
    private ArrivalAddressViews arrivalAddressViews;

    private LinearLayout addressesContainer;

    public AddressSelectionView(Context context) {
        super(context);
        inflateViews();
    }

    /**
     * Only the departure row is refreshed here, whatever the flag; arrival rows are refreshed
     * separately, for example in refresh and setDisplayingType.
     */
    private void updateAddresses(boolean forDepartureSelection) {
        if (forDepartureSelection) {
            departureAddressView.refresh();
        } else {
            departureAddressView.refresh();
        }
    }

    /**
     * Hides the arrival rows and detaches their listener so they send no events while hidden, then
     * forces 60dp onto the rows container, this view and the parent container; unlike
     * setExpandedHeight, the parent is shrunk without asking isExpandable.
     */
    private void setCollapsedHeight() {
        if (arrivalAddressViews != null) {
            arrivalAddressViews.setVisibility(GONE);
            arrivalAddressViews.setListener(null);
        }
        int height;
        height = ScreenUtils.dpToPx(60);
        if (addressesContainer != null) {
            ViewGroup.LayoutParams layoutParams = addressesContainer.getLayoutParams();
            layoutParams.height = height;
            addressesContainer.setLayoutParams(layoutParams);
        }
        // Null before this view is added to a parent, in which case only the inner container gets
        // the new height.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            setLayoutParams(layoutParams);
            requestLayout();
        }
        ViewParent viewParent = getParent();
        if (viewParent instanceof  ViewGroup) {
            ViewGroup container = (ViewGroup)viewParent;
            layoutParams = container.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = height;
                container.setLayoutParams(layoutParams);
                container.requestLayout();
            }
        }
    }

    private void inflateViews() {
        // attachToRoot is true, so the layout's children are added into this view and root is this
        // view itself.
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_main_activity_menu_select_addresses_view, this, true);

        addressesContainer = (LinearLayout)root.findViewById(R.id.addresses);
        departureAddressView = (AddressView)root.findViewById(R.id.departure_address_view);
        departureAddressView.setDisplayingType(AddressDisplayingType.DEPARTURE);
        arrivalAddressViews = (ArrivalAddressViews) root.findViewById(R.id.arrival_address_views);
        updateAddresses(true);

        bindClickListeners();

        // Snaps to the height matching the current order state without animating.
        updateHeight();
    }

    private void bindClickListeners() {
        departureAddressView.setOnAddressClickListener(this::onDepartureClick);
        departureAddressView.setOnEntranceClickListener(this::onEntranceClick);
    }

    private void onDepartureClick(View view) {
        updateAddresses(true);
        // Any arrival selection is cleared before the host is told that the departure is being
        // edited.
        arrivalAddressViews.resetSelection();
        if (listener != null) {
            listener.onDepartureEdit();
        }
        Bundle bundle = new Bundle();
        AddressSource.getInstance().logEvent("on_departure_edit", bundle);
    }

    private void onEntranceClick(View view) {
        if (listener != null) {
            listener.onEntranceClicked();
        }
    }

    /**
     * Passed as the end callback of animateExpand, so arrival events are only received once the
     * rows are fully shown.
     */
    private void attachArrivalListener() {
        arrivalAddressViews.setListener(this);
    }

    /**
     * Passed as the end callback of animateCollapse.
     */
    private void detachArrivalListener() {
        arrivalAddressViews.setListener(null);
    }

    /**
     * True only when the order has an arrival address, the selected crew type is not in a group,
     * and one of three holds: the type is pre-order, it requires a route while crew groups mode is
     * on, or settings both require and allow an arrival address. With no selected crew type, the
     * first two are false, so the result rests on the order and the settings.
     */
    private boolean shouldShowArrivalAddress() {
        Settings2 settings = Settings2.getInstance();
        CrewType currentCrewType = UserSession.getInstance().getSelectedCrewType();
        boolean isRealTimeRoute = currentCrewType != null && currentCrewType.isPreOrder();
        boolean isPreliminaryRoute = currentCrewType != null && currentCrewType.isRouteRequired()
                && OrderManager.getInstance().isCrewGroupsMode();
        boolean isOffStreetRoute = currentCrewType != null && currentCrewType.isInGroup();
        return OrderManager.getInstance().hasArrivalAddress()
                && !isOffStreetRoute
                && (isRealTimeRoute || isPreliminaryRoute
                        || (settings.isArrivalAddressRequired() && settings.isArrivalAddressAllowed()));
    }

    /**
     * Shows the arrival rows and attaches this view as their listener, then sets 120dp on the rows
     * container and this view; the parent only grows when the host reports isExpandable.
     */
    private void setExpandedHeight() {
        if (arrivalAddressViews != null) {
            arrivalAddressViews.setListener(this);
            arrivalAddressViews.setVisibility(VISIBLE);
        }
        if (addressesContainer != null) {
            ViewGroup.LayoutParams layoutParams = addressesContainer.getLayoutParams();
            layoutParams.height = ScreenUtils.dpToPx(120);
            addressesContainer.setLayoutParams(layoutParams);
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = ScreenUtils.dpToPx(120);
            setLayoutParams(layoutParams);
            requestLayout();
        }
        if (listener != null && listener.isExpandable()) {
            ViewParent viewParent = getParent();
            if (viewParent instanceof  ViewGroup) {
                ViewGroup container = (ViewGroup)viewParent;
                layoutParams = container.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = ScreenUtils.dpToPx(120);
                    container.setLayoutParams(layoutParams);
                    container.requestLayout();
                }
            }
        }
    }

    @Override
    public void refresh() {
        // With needAnimation false, the height is snapped to match the arrival visibility.
        if (!needAnimation) {
            if (OrderManager.getInstance().isArrivalAddressVisible()) {
                setExpandedHeight();
            } else {
                setCollapsedHeight();
            }
        }
        if (isReady()) {
            if (arrivalAddressViews != null) {
                arrivalAddressViews.refresh();
            }
            if (departureAddressView != null) {
                departureAddressView.refresh();
            }
            // Measured sizing needs both rows; a measured height of 0 means no layout pass has run
            // yet, so the container is left alone. Example: a departure row measured at 150px
            // gives a 300px container when arrival is visible, otherwise 150px.
            if (departureAddressView != null && arrivalAddressViews != null) {
                // Container height follows the departure row, doubled when the arrival row is shown
                int targetHeight = departureAddressView.getMeasuredHeight();
                if (targetHeight != 0 && addressesContainer != null) {
                    ViewGroup.LayoutParams params = addressesContainer.getLayoutParams();
                    if (OrderManager.getInstance().isArrivalAddressVisible()) {
                        params.height = targetHeight * 2;
                    } else {
                        params.height = targetHeight;
                    }
                    addressesContainer.setLayoutParams(params);
                    addressesContainer.requestLayout();
                }
            }
        }
    }

    /**
     * Same choice as the start of refresh, but made regardless of needAnimation.
     */
    public void updateHeight() {
        if (OrderManager.getInstance().isArrivalAddressVisible()) {
            setExpandedHeight();
        } else {
            setCollapsedHeight();
        }
    }

    /** Keeps the departure only and shows it so. */
    public void resetAddresses() {
        OrderManager.getInstance().clearOrderPlaces();
        // refresh re-reads arrival visibility from OrderManager to choose the height after the
        // places are cleared.
        refresh();
    }

    public void setLoading(boolean loading) {
        // Any type other than departure selection sends the indicator to the arrival rows.
        if (displayingType.equals(MenuDisplayingType.SELECTING_DEPARTURE_ADDRESS)) {
            departureAddressView.setLoadingIndicator(loading);
        } else {

            arrivalAddressViews.setLoadingIndicator(loading);
        }

    }

    @Override
    public void onCancel() {
        // Called by ArrivalAddressViews; the departure row is refreshed before the host hears of
        // the cancel.
        updateAddresses(false);
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void refreshDeparture() {
        if (departureAddressView != null) {
            departureAddressView.refresh();
        }
    }

    @Override
    public void onDone() {
        if (listener != null) {
            listener.onArrivalRequested();
        }
    }

    /**
     * Starts an animation only when the measured height disagrees with the order state, and only
     * when a host listener exists. Example: arrival visible but measured below 120dp, such as
     * 60dp, animates from 60dp to 120dp and attaches the arrival listener at the end. Arrival
     * hidden but measured above 60dp either animates down and detaches the listener, or snaps when
     * shouldShowArrivalAddress is false.
     */
    public void updateDividers() {
        if (OrderManager.getInstance().isArrivalAddressVisible()) {
            if (getMeasuredHeight() < ScreenUtils.dpToPx(120)) {
                if (listener != null) {
                    listener.animateExpand(arrivalAddressViews,
                            addressesContainer,
                            this, departureAddressView.getDividers(),
                            ScreenUtils.dpToPx(60),
                            ScreenUtils.dpToPx(120),
                            AddressSelectionView.this::attachArrivalListener);
                }
            }
        }
        else {
            if (getMeasuredHeight() > ScreenUtils.dpToPx(60)) {
                 if (listener != null) {
                     if (shouldShowArrivalAddress()) {
                         listener.animateCollapse(arrivalAddressViews,
                                 addressesContainer,
                                 this,
                                 departureAddressView.getDividers(),
                                 ScreenUtils.dpToPx(60),
                                 this::detachArrivalListener);
                     }
                     else {
                         setCollapsedHeight();
                     }
                 }
            }
        }
    }

    @Override
    public void onClearRequested() {
        if (listener != null) {
            listener.onClear();
        }
    }

    @Override
    public void onCloseRequested() {
        updateAddresses(false);
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * The saved-address provider is switched to the matching address type first. Departure
     * selection clears any arrival selection, and arrival selection refreshes the arrival rows.
     * Any other type still stores displayingType but returns early, leaving the loading indicator
     * untouched.
     */
    public void setDisplayingType(MenuDisplayingType displayingType) {
        this.displayingType = displayingType;
        switch (displayingType) {
            case SELECTING_DEPARTURE_ADDRESS: {
                SavedAddressesProvider.getInstance().setCurrentType(SavedAddressType.DEPARTURE);
                updateAddresses(true);
                arrivalAddressViews.resetSelection();
                break;
            }
            case SELECTING_ARRIVAL_ADDRESS: {
                SavedAddressesProvider.getInstance().setCurrentType(SavedAddressType.ARRIVAL);
                updateAddresses(false);
                arrivalAddressViews.refresh();
                break;
            }
            default:
                return;
        }

        // Reached only for the two selection types.
        departureAddressView.setLoadingIndicator(false);
    }

    public void setListener(AddressSelectionListener listener) {
        this.listener = listener;
    }

    public void setNeedAnimation(boolean needAnimation) {
        this.needAnimation = needAnimation;
    }
}
