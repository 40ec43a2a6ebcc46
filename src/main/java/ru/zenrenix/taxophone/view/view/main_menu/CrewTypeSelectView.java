/*
 * Presents a horizontal, selectable carousel of crew groups or crew types, taken from UserSession
 * according to OrderManager's mode and optionally stripped of buses. Preliminary cost updates from
 * OrderManager, debounced by 1.5 seconds, reload the list. The adapter is only given new data on a
 * first load or when hasChanges finds that the size, wallet balance, fixed-price flag, costs or
 * payment type differ from what it last showed. A tap comes back from the adapter through
 * onCrewTypeSelected and is stored in UserSession, reported to RequirementsProvider, applied to
 * OrderManager's order flags and passed to the host listener. A scroll listener tracks user
 * scrolling so programmatic smooth scrolls do not fight a gesture.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import requirements.RequirementsProvider;

import app.payment.PaymentManager;

import session.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.disposables.Disposable;

import logging.AppLogger;

import analytics.AddressSource;

import settings.Settings2;

import ordering.OrderManager;

public class CrewTypeSelectView extends BaseView implements CrewTypeAdapter.CrewTypeListener {

    /**
     * Host callbacks; notifySelectable(false) followed by notifySelectable(true) 300ms later
     * brackets a special/non-special switch while an order is pending.
     */
    public interface CrewTypeSelectListener{
        void notifySelectable(boolean show);
        void onSelectionChanged();
        void onReset();
        void onCrewTypeDoubleClicked(CrewType crewType);
    }

    private RecyclerView recyclerView;
    private CrewTypeAdapter adapter;
    private Vibrator vibrator;
    private CrewTypeSelectListener listener;
    /**
     * First height recorded by onSizeChanged; 0 until then.
     */
    private int originalHeight;
    /**
     * Holds the preliminary-info subscription and the delayed notify timers; clearSubscriptions
     * disposes them all.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable disposable;
    /**
     * True while the RecyclerView is scrolling and for 500ms after it goes idle; programmatic
     * scrolls are skipped during that time.
     */
    private boolean scrolling;
    private boolean scrollListenerAttached;
    /**
     * Forces the next updateAdapterData to push data even when hasChanges finds nothing; set again
     * on attach and on every accepted selection.
     */
    private boolean firstLoad = true;
    /**
     * Cost snapshot taken when data was last pushed to the adapter, compared in hasChanges.
     */
    private final List<OrderPreliminaryInfo.Cost> costs = new ArrayList<>();
    /**
     * Gates onCrewTypeSelected and onCrewTypeReselected entirely.
     */
    private boolean selectable;
    /**
     * When set, only grouped types or plain types (not special, not route-required, not pre-order)
     * can be selected, and double clicks are ignored.
     */
    private boolean partialSelectable;
    /**
     * When set, getWorkingList drops buses and double clicks are ignored.
     */
    private boolean filterBuses;

    private View topDivider;

    public CrewTypeSelectView(Context context) {
        super(context);
        initView();
    }

    private void disposeSubscription() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    /**
     * Pushes the current working list if it changed, then scrolls to the session's selection.
     */
    private void reloadWorkingList() {
        updateAdapterData(getWorkingList());
        selectCurrentCrewType();
    }

    /**
     * Maps a tapped group to the subtype that should actually be selected. The candidate is
     * returned unchanged in crew types mode, for special types, and for standalone types outside a
     * group. Otherwise the session's current subtype is kept when its parent name equals the
     * candidate's name, so tapping the same group again keeps the chosen subtype. Failing that,
     * the group's first non-null subtype is used, else the candidate itself.
     */
    private CrewType resolvePreferredType(CrewType candidate) {
        if (OrderManager.getInstance().isCrewTypesMode()
                || candidate.isSpecial()
                || (!candidate.isInGroup() && candidate.isStandalone())) {
            return candidate;
        }

        CrewType currentType = UserSession.getInstance().getSelectedCrewType();
        if (currentType != null
                && currentType.isInGroup()
                && currentType.getParentName() != null
                && currentType.getParentName().equals(candidate.getName())) {
            return currentType;
        }

        List<CrewType> variants = UserSession.getInstance().getSubTypes(candidate);
        if (!variants.isEmpty()) {
            CrewType variant = variants.get(0);
            if (variant != null) {
                return variant;
            }
        }

        return candidate;
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);
        recyclerView = findViewById(R.id.recycler);
        topDivider = findViewById(R.id.departure_address_title_divider);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        setupAdapter();
        setScrollableView(recyclerView);
        // The subscription starts at construction and lasts until clearSubscriptions.
        subscribeToPreliminaryInfo();
        if (listener != null) {
            listener.onReset();
        }
    }

    private void setupAdapter() {
        adapter = new CrewTypeAdapter();
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    /**
     * Declared to throw because it runs as an RxJava Action.
     */
    private void notifyListenerSelected() throws Exception {
        listener.notifySelectable(true);
    }

    /**
     * The emitted info only triggers the reload; the list and costs are read again from
     * UserSession and OrderManager.
     */
    private void onPreliminaryInfo(OrderPreliminaryInfo info) throws Exception {
        if (info != null) {
            reloadWorkingList();
        }
    }

    /**
     * Checks run in order and the first difference returns true: list size, wallet balance,
     * fixed-price flag (false with no preliminary info), number of costs, each cost pair, then
     * payment type. Costs are compared by index, and only pairs that are both non-null with the
     * same crew group id are checked for cost or tariff kind. Example: two lists of equal size
     * where index 0 holds group 5 at 300 before and 350 now returns true.
     */
    private boolean hasChanges(List<CrewType> data) {
        List<CrewType> newItems = (data == null) ? new ArrayList<>() : data;
        List<CrewType> oldItems = adapter.getCrewTypes();
        oldItems = (oldItems == null) ? new ArrayList<>() : oldItems;

        if (oldItems.size() != newItems.size()) {
            return true;
        }

        double walletBalance = PaymentManager.getInstance().getAccount().getBalance();

        // Exact double comparison, so any balance change counts.
        if (adapter.getWalletBalance() != walletBalance) {
            return true;
        }

        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if ((preliminaryInfo != null && preliminaryInfo.isFixedPrice()) != adapter.isFixedPrice()) {
            return true;
        }

        List<OrderPreliminaryInfo.Cost> newCosts;
        if (preliminaryInfo != null) {
            newCosts = preliminaryInfo.getCosts();
        } else {
            newCosts = new ArrayList<>();
        }

        List<OrderPreliminaryInfo.Cost> oldCosts = costs == null ? new ArrayList<>() : costs;

        if (newCosts.size() != oldCosts.size()) {
            return true;
        }

        int size = newCosts.size();

        for (int i = 0; i < size; i ++) {
            OrderPreliminaryInfo.Cost newCost =newCosts.get(i);
            OrderPreliminaryInfo.Cost oldCost =oldCosts.get(i);
            if (newCost != null && oldCost != null && newCost.getCrewGroupId() == oldCost.getCrewGroupId()) {
                if (newCost.getCost() != oldCost.getCost()
                        || newCost.getTariffKind() != oldCost.getTariffKind()) {
                    return true;
                }
            }
        }

        return PaymentManager.getInstance().getPaymentType() != adapter.getPaymentType();
    }

    /**
     * An order counts as pending once it has an arrival address or route points.
     */
    private boolean pendingOrder() {
        return OrderManager.getInstance().hasArrivalAddress() || OrderManager.getInstance().hasRoutePoints();
    }

    private void sendCrewGroupClick(CrewType crewType) {
        Bundle params = new Bundle();
        params.putString("crew_group", crewType.getName().trim());
        AddressSource.getInstance().logEvent("on_crew_group_click", params);
    }

    /**
     * In crew groups mode, a non-special selection that is a super group or sits in a group is
     * replaced by its group, since groups are the entries listed in that mode.
     */
    private void selectCurrentCrewType() {
        CrewType selectedCrewType = UserSession.getInstance().getSelectedCrewType();

        if (OrderManager.getInstance().isCrewGroupsMode() && selectedCrewType != null && !selectedCrewType.isSpecial() &&
                (selectedCrewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP || selectedCrewType.isInGroup())) {
            selectedCrewType = UserSession.getInstance().getGroupOf(selectedCrewType);
        }

        if (selectedCrewType != null) {
            scrollToType(selectedCrewType);
        }
    }

    /**
     * Order matters: the session is updated first, so the adapter redraws with the new selection;
     * the caller has set firstLoad so the push happens even with unchanged data.
     */
    private void applySelectedType(CrewType selectedType) {
        setSelectedCrewType(selectedType);
        updateAdapterData(adapter.getCrewTypes());
        scrollToType(selectedType);
        sendCrewGroupClick(selectedType);
    }

    private void subscribeToPreliminaryInfo() {
        // A burst of updates yields one reload 1.5 seconds after the last; results are handled on
        // the main thread because they touch the adapter. An error is logged and ends this
        // subscription.
        Disposable disposable = OrderManager.getInstance().getPreliminaryObservable()
                .debounce(1500L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(preliminaryInfo -> onPreliminaryInfo(preliminaryInfo),
                        AppLogger.getInstance()::logError);

        disposables.add(disposable);
    }

    /**
     * The cost snapshot is replaced together with the list, so the next hasChanges compares
     * against what the adapter now shows.
     */
    private void updateAdapterData(List<CrewType> crewTypeList) {
        if (firstLoad || hasChanges(crewTypeList)) {
            firstLoad = false;

            adapter.setCrewTypes(crewTypeList);
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            List<OrderPreliminaryInfo.Cost> newCosts = preliminaryInfo != null ? preliminaryInfo.getCosts() : new ArrayList<>();
            costs.clear();
            costs.addAll(newCosts);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches on both name and group key.
     */
    private void scrollToType(CrewType type) {
        List<CrewType> crewTypeList = getWorkingList();

        if (crewTypeList == null || crewTypeList.isEmpty()) {
            return;
        }

        int position = 0;
        int size = crewTypeList.size();

        // Ends at size when no matching type is found
        for (; position < size; position ++) {
            CrewType t = crewTypeList.get(position);
            if (t != null && t.getName().equals(type.getName()) && t.getGroupKey().equals(type.getGroupKey())) {
                break;
            }
        }

        // The scroll listener is added lazily, once, on the first scroll request.
        if (!scrollListenerAttached) {
            scrollListenerAttached = true;
            recyclerView.addOnScrollListener(getOnScrollListener());
        }

        // A user's scroll in progress is not overridden.
        if (!scrolling) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    private void vibrateOnSelect() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15);
        }
    }

    private RecyclerView.OnScrollListener getOnScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Handler() binds to the calling thread's looper; the flag is cleared 500ms after
                // idle, while any other state sets it at once.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    new Handler().postDelayed(this::markNotScrolling, 500);
                } else {
                    scrolling = true;
                }
            }

            private void markNotScrolling() {
                scrolling = false;
            }
        };
    }

    /**
     * Resolves the tapped type in groups mode, then applies side effects in a fixed order:
     * requirements reset and notified when the selection differs from the old one, session
     * updated, group-change and special flags stored, order change flags set, pre-order flag set,
     * times reset, and finally the listener notified.
     */
    private void setSelectedCrewType(CrewType selectedType) {

        final CrewType oldSelectedType = UserSession.getInstance().getSelectedCrewType();

        CrewType newSelectedCrewType = OrderManager.getInstance().isCrewGroupsMode() ? resolvePreferredType(selectedType) : selectedType;

        if (oldSelectedType != null && newSelectedCrewType != null && !oldSelectedType.equals(newSelectedCrewType)) {
            RequirementsProvider.getInstance().reset();
            RequirementsProvider.getInstance().onCrewTypeChanged(oldSelectedType, newSelectedCrewType);
        }

        // UserSession is updated whenever a new selection exists.
        if (newSelectedCrewType != null) {
            UserSession.getInstance().setSelectedCrewType(newSelectedCrewType);
        }

        // True only when both selections exist and their group keys differ.
        boolean byAddress = oldSelectedType != null && newSelectedCrewType != null && !oldSelectedType.getGroupKey().equals(newSelectedCrewType.getGroupKey());

        AddressSource.getInstance().setCrewGroupChanged(byAddress);

        // A null selection clears the special flag.
        boolean crewTypeSelected = newSelectedCrewType != null && newSelectedCrewType.isSpecial();

        Settings2.getInstance().setSpecialCrewTypeSelected(crewTypeSelected);

        // Switching between special and non-special marks the crew type changed and the order time
        // modified now; the tariff is also marked changed when the other side is
        // special-compatible. Otherwise, a switch in standalone status only marks the crew type
        // changed.
        if (oldSelectedType != null && newSelectedCrewType != null) {
            if ((oldSelectedType.isSpecial() && !newSelectedCrewType.isSpecial())
                    || (!oldSelectedType.isSpecial() && newSelectedCrewType.isSpecial())) {
                OrderManager.getInstance().setCrewTypeChanged(true);
                OrderManager.getInstance().getOrderTimeInfo().setModified(true);
                OrderManager.getInstance().getOrderTimeInfo().setModifiedDate(new Date());
                if ((oldSelectedType.isSpecial() && newSelectedCrewType.isSpecialCompatible())
                        || (oldSelectedType.isSpecialCompatible() && newSelectedCrewType.isSpecial())) {
                    OrderManager.getInstance().setTariffChanged(true);
                }

                // With a pending order, the host is told selection is off and, after a 300ms timer
                // on the main thread, on again.
                if (pendingOrder() && listener != null) {
                    listener.notifySelectable(false);

                    Disposable disposable = io.reactivex.Completable.timer(300L, TimeUnit.MILLISECONDS)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(this::notifyListenerSelected,
                                    AppLogger.getInstance()::logError);

                    disposables.add(disposable);
                }
            } else if ((oldSelectedType.isStandalone() && !newSelectedCrewType.isStandalone())
                    || (!oldSelectedType.isStandalone() && newSelectedCrewType.isStandalone())) {
                OrderManager.getInstance().setCrewTypeChanged(true);
            }
        }

        boolean preOrder = newSelectedCrewType != null
                && newSelectedCrewType.isPreOrder();

        OrderManager.getInstance().setPreOrder(preOrder);

        // Pre-order and route-required types both clear the arrival time and the order time info.
        if (preOrder || (newSelectedCrewType != null && newSelectedCrewType.isRouteRequired())) {
            OrderManager.getInstance().resetArrivalTime();
            OrderManager.getInstance().getOrderTimeInfo().reset();
        }

        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    @Override
    public void refresh() {
        reloadWorkingList();
    }

    /**
     * Double clicks pass only in fully selectable mode with no partial restriction and no bus
     * filter; an analytics event follows the callback.
     */
    @Override
    public void onCrewTypeReselected(CrewType crewType) {
        if (selectable && listener != null && !partialSelectable && !filterBuses) {
            listener.onCrewTypeDoubleClicked(crewType);
            sendDoubleClickEvent();
        }
    }

    @Override
    public void onSelectionChanged() {
        // The new selection is applied in onCrewTypeSelected, which the adapter calls next.
    }

    public void resetScroll() {
        adapter.reset();
    }

    /**
     * Disposes only the single disposable field, not the subscriptions held in disposables.
     */
    @Override
    public void onContentCleared() {
        disposeSubscription();
    }

    public void sendDoubleClickEvent() {
        Bundle params = new Bundle();
        AddressSource.getInstance().logEvent("on_crew_group_double_click", params);
    }

    public void refreshList() {
        reloadWorkingList();
    }

    /**
     * Root height becomes the larger of the measured height and getViewOriginalHeight. Example:
     * measured 180px and original 200px gives 200px.
     */
    public void expandToFullHeight() {
        ConstraintLayout constraintLayout = (ConstraintLayout) findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = constraintLayout.getLayoutParams();
        layoutParams.height = Math.max(AnimationTypes.measureHeight(this), getViewOriginalHeight());
        constraintLayout.setLayoutParams(layoutParams);
        constraintLayout.requestLayout();
    }

    /**
     * Unlike selectCurrentCrewType, this matches by name only and maps only grouped types, not
     * super groups, to their group; it does not add the scroll listener.
     */
    public void scrollToSelected() {
        List<CrewType> typeList = this.getWorkingList();
        CrewType selectedCrewType = UserSession.getInstance().getSelectedCrewType();

        if (selectedCrewType != null && selectedCrewType.isInGroup() && OrderManager.getInstance().isCrewGroupsMode()) {
            selectedCrewType = UserSession.getInstance().getGroupOf(selectedCrewType);
        }

        if (typeList == null || typeList.isEmpty() || selectedCrewType == null) {
            return;
        }

        int position = 0;
        int count = typeList.size();

        // Ends at count when no matching type is found
        for (; position < count; position ++) {
            CrewType crewType = typeList.get(position);
            if (crewType != null && crewType.getName().equals(selectedCrewType.getName())) {
                break;
            }
        }

        if (!scrolling) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * clear disposes every held subscription but leaves the container usable for new ones.
     */
    public void clearSubscriptions() {
        disposables.clear();
    }

    public View getTopDivider() {
        return topDivider;
    }

    /**
     * Before onSizeChanged has recorded a height, the approximate dimension is returned. Example:
     * originalHeight 0 and an approximate 240px returns 240px.
     */
    public int getViewOriginalHeight() {
        int result = 0;
        int approximate = (int) getContext().getResources().getDimension(R.dimen.crew_types_container_approximate_height);
        result = Math.max(originalHeight, approximate);
        return result;
    }

    /**
     * Groups mode gives crew groups, types mode gives crew types, and with neither mode the result
     * is null and filtering is skipped. Filtering returns a new list without nulls or buses; the
     * unfiltered list is returned as given.
     */
    public List<CrewType> getWorkingList() {
        List<CrewType> workingList = null;

        if (OrderManager.getInstance().isCrewGroupsMode()) {
            workingList = UserSession.getInstance().getCrewGroups();
        } else if (OrderManager.getInstance().isCrewTypesMode()) {
            workingList = UserSession.getInstance().getCrewTypes(true, true);
        }

        if (filterBuses && workingList != null && !workingList.isEmpty()) {
            List<CrewType> filtered = new ArrayList<>();
            for (CrewType type : workingList) {
                if (type != null && !type.isBus()) {
                    filtered.add(type);
                }
            }
            return filtered;
        }

        return workingList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching forces a push of the adapter's current list so the cost snapshot is taken
        // again.
        firstLoad = true;
        updateAdapterData(adapter.getCrewTypes());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recorded only once; if the height is still 0 then, a later size change tries again.
        if (originalHeight == 0) {
            originalHeight = getHeight();
        }
    }

    @Override
    public void onCrewTypeSelected(CrewType crewType) {
        // A null type or selectable false is ignored. In partial mode only grouped types or types
        // that are not special, route-required or pre-order pass. Example: in partial mode, a
        // pre-order type outside any group is ignored. Vibration happens only while attached to a
        // window.
        if (selectable && crewType != null && (!partialSelectable ||
                crewType.isInGroup() || (!crewType.isSpecial() && !crewType.isRouteRequired() && !crewType.isPreOrder()))) {
            firstLoad = true;
            applySelectedType(crewType);
            if (isAttachedToWindow()) {
                vibrateOnSelect();
            }
        }
    }

    public void setListener(CrewTypeSelectListener listener) {
        this.listener = listener;
    }

    public void setNeedToFilterBuses(boolean needToFilterBuses) {
        this.filterBuses = needToFilterBuses;
    }

    public void setPartialSelectable(boolean selectable) {
        this.partialSelectable = selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
