/*
 * Shows the drivers bidding on the current auction order as a list, reading them from the order
 * manager and computing distances and sorting them before each refresh. When there are no drivers
 * it shows a message and a spinning progress indicator instead of the list, and hides them again
 * once drivers appear. Each refresh, from updateView or from removing a driver, diffs the
 * adapter's current items against the new list, replaces the items, then dispatches the diff so
 * rows update. Row actions from the adapter become crew ids passed to the registered listener, and
 * the picked crew is kept for getAcceptedCrew.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clients.ClientInfoProvider;

import app.crew.Crew;

import helpers.GeoUtils;
import utils.IdFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ordering.OrderManager;

import ordermodels.Order;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimation;
import ru.zenrenix.taxophone.utils.animation_utils.PropertyAnimations;
import ru.zenrenix.taxophone.view.adapters.DriversAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import session.UserSession;

import sorting.CrewComparators;

/**
 * Acts as the adapter's action listener; every forward to the outer listener is skipped while no
 * listener is set.
 */
public class AuctionDriversView extends BaseView implements DriversAdapter.DriverActionListener {
  /**
   * One adapter serves the view's whole life; each refresh hands it a new item list through
   * setItems.
   */
  private final DriversAdapter driversAdapter = new DriversAdapter();
  /**
   * Created lazily by ensureProgressAnimator and nulled by stopProgressAnimation, so at most one
   * animator is held at a time.
   */
  @Nullable private PropertyAnimation progressAnimator;

  private TextView titleView;
  private View progressView;
  private RecyclerView driversRecycler;
  private TextView messageView;
  private View progressBackView;

  /**
   * Set by onDriverPicked for a valid position and kept until another valid pick replaces it;
   * clear does not reset it.
   */
  @Nullable private Crew acceptedCrew;
  @Nullable private AuctionDriversListener listener;

  private View blackBackgroundView;

  public AuctionDriversView(Context context) {
    super(context);
    init();
  }

  // Returns -1 when the position is outside the current list.
  private int getDriverIdAt(int position) {
    List<Crew> drivers = driversAdapter.getItems();

    if (drivers != null && position >= 0 && position < drivers.size()) {
      return drivers.get(position).getCrewId();
    }

    return -1;
  }

  /**
   * Stopping and dropping the animator before hiding means the next showProgress starts a fresh
   * one.
   */
  private void hideProgress() {
    stopProgressAnimation();
    progressBackView.setVisibility(View.INVISIBLE);
    progressView.setVisibility(View.INVISIBLE);
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_auction_drivers_view, this, true);

    // findViews must run before setupViews, which uses the fields it assigns.
    findViews();
    setupViews();
    setScrollableView(driversRecycler);
  }

  private void setupViews() {
    titleView.setText(R.string.auction_drivers_title);

    driversAdapter.setListener(this);

    driversRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    driversRecycler.setAdapter(driversAdapter);

    messageView.setText(R.string.auction_drivers_msg);

    blackBackgroundView.setOnClickListener(this::onBlackBackgroundClick);
  }

  private void findViews() {
    titleView = findViewById(R.id.auction_drivers_title);
    progressView = findViewById(R.id.auction_drivers_progress);
    driversRecycler = findViewById(R.id.auction_drivers_recycler);
    messageView = findViewById(R.id.auction_drivers_msg);
    progressBackView = findViewById(R.id.auction_drivers_progress_back);
    blackBackgroundView = findViewById(R.id.auction_drivers_black_background);
  }

  /**
   * A missing order counts as pending, so without an order canStartAuction depends only on the
   * tariff check.
   */
  private boolean isOrderPending() {
    Order order = OrderManager.getInstance().getOrder();
    return (order == null || order.isPending());
  }

  private void onBlackBackgroundClick(View view) {
    if (listener != null) {
      listener.onBlackBackgroundClicked();
    }
  }

  private void showProgress() {
    // Only the first call after a stop creates and starts an animator; repeated calls while
    // visible reuse it.
    ensureProgressAnimator();

    progressBackView.setVisibility(View.VISIBLE);
    progressView.setVisibility(View.VISIBLE);
  }

  private void ensureProgressAnimator() {
    if (progressAnimator == null) {
      progressAnimator = PropertyAnimations.create(progressView);
      progressAnimator.start();
    }
  }

  private void stopProgressAnimation() {
    if (progressAnimator != null) {
      progressAnimator.setOnEndListener(null);
      progressAnimator.cancel();
      // Nulling the field lets ensureProgressAnimator create a new animator next time.
      progressAnimator = null;
    }
  }

  /**
   * Null and empty lists are treated alike: the message and progress show and the recycler hides.
   * The adapter gets a copy of the list, so later changes to the order's list do not alter the
   * adapter's items.
   */
  private void updateDrivers() {
    @Nullable List<Crew> drivers = getDrivers();

    if (drivers == null || drivers.isEmpty()) {
      messageView.setVisibility(View.VISIBLE);
      driversRecycler.setVisibility(View.INVISIBLE);
      showProgress();
    } else {
      messageView.setVisibility(View.GONE);
      driversRecycler.setVisibility(View.VISIBLE);
      hideProgress();
    }

    // The diff is calculated against the old items before setItems replaces them and dispatched
    // after, so the adapter reports changes for its new contents. A null list counts as empty in
    // the callback.
    DiffUtil.Callback drawerUsersDiffCallback = new DriversDiffCallback(driversAdapter.getItems(), drivers);
    DiffUtil.DiffResult localityResult = DiffUtil.calculateDiff(drawerUsersDiffCallback);
    driversAdapter.setItems(drivers != null ? new ArrayList<>(drivers) : null);
    localityResult.dispatchUpdatesTo(driversAdapter);
  }

  @Nullable
  private List<Crew> getDrivers() {
    // Returns null for no order, a non-auction order or no bids, so callers test one empty case.
    // Distances are filled in first and then the list the order returned is sorted in place with
    // the default crew order.
    Order order = OrderManager.getInstance().getOrder();

    if (order == null || !order.isAuction()) {
      return null;
    }

    @Nullable List<Crew> drivers = order.getAuctionCrews();

    if (drivers == null || drivers.isEmpty()) {
      return null;
    }

    GeoUtils.calculateDistances(drivers, true, true);
    Collections.sort(drivers, CrewComparators.defaultOrder());

    return drivers;
  }

  @Override
  public void onDriverSelected(int position) {
    if (listener != null) {
      listener.onDriverSelectedAt(getDriverIdAt(position));
    }
  }

  @Override
  public void onDriverRemoved(int position) {
    if (listener != null) {
      listener.onDriversUpdating();
      listener.onDriverRemoved(getDriverIdAt(position));
    }

    List<Crew> newDrivers = new ArrayList<>();
    List<Crew> oldDrivers = driversAdapter.getItems();
    if (oldDrivers == null) {
      oldDrivers = new ArrayList<>();
    }

    for (int i = 0, N = oldDrivers.size(); i < N; i++) {
      if (i != position) {
        newDrivers.add(oldDrivers.get(i));
      }
    }

    // Same visibility switch as updateDrivers, but decided on the list left after removal.
    if (!newDrivers.isEmpty()) {
      messageView.setVisibility(View.GONE);
      driversRecycler.setVisibility(View.VISIBLE);
      hideProgress();
    } else {
      messageView.setVisibility(View.VISIBLE);
      driversRecycler.setVisibility(View.INVISIBLE);
      showProgress();
    }

    DiffUtil.Callback drawerUsersDiffCallback = new DriversDiffCallback(driversAdapter.getItems(), newDrivers);
    DiffUtil.DiffResult localityResult = DiffUtil.calculateDiff(drawerUsersDiffCallback);
    driversAdapter.setItems(newDrivers);
    localityResult.dispatchUpdatesTo(driversAdapter);

    if (listener != null) {
      listener.onDriversUpdated();
    }
  }

  @Override
  public void updateView() {
    updateDrivers();
  }

  @Override
  public void onDriverPicked(int position) {
    if (listener != null) {
      List<Crew> oldDrivers;
      if (driversAdapter.getItems() != null) {
        oldDrivers = new ArrayList<>(driversAdapter.getItems());
      } else {
        oldDrivers = new ArrayList<>();
      }

      if (position >= 0 && position < oldDrivers.size()) {
        acceptedCrew = oldDrivers.get(position);
      }

      listener.onDriverClicked(getDriverIdAt(position));
    }
  }

  /**
   * True only when cost calculation is allowed, client info, a crew type and preliminary info all
   * exist, the client may see preliminary cost and the crew type is not marked as having no cost.
   * The crew type comes from the order's crew group when an order exists, otherwise from the
   * session's selected type.
   */
  public boolean isPreliminaryCostAvailable() {
    boolean isPreliminaryCostAvailable = false;

    if (OrderManager.getInstance().isCostCalculationAllowed()) {
      ClientInfo clientInfo = ClientInfoProvider.getInstance().getClientInfo();
      Order currentOrder = OrderManager.getInstance().getOrder();
      CrewType currentCrewType;

      if (currentOrder != null) {
        currentCrewType = UserSession.getInstance().getCrewType(currentOrder.getCrewGroupId());
      } else {
        currentCrewType = UserSession.getInstance().getSelectedCrewType();
      }

      OrderPreliminaryInfo preliminaryOrderInfo = OrderManager.getInstance().getPreliminaryInfo();

      if (clientInfo != null && currentCrewType != null && preliminaryOrderInfo != null) {
        if (clientInfo.isPreliminaryCostAllowed() && !currentCrewType.hasNoCost()) {
          isPreliminaryCostAvailable = true;
        }
      }
    }

    return isPreliminaryCostAvailable;
  }

  // With an order, only a pending auction order in state "new" or "driver_refused" without a crew qualifies.
  public boolean canStartAuction() {
    Order order = OrderManager.getInstance().getOrder();
    boolean isCorrectTariff = true;
    boolean orderPending = true;

    if (order != null) {
      Crew crew = order.getCrew();

      if (order.isAuction() && orderPending) {
        orderPending = isOrderPending();

        if (orderPending) {
          if (crew == null && order.getState() != null) {
            if (order.getState().equals("new") || order.getState().equals("driver_refused")) {
              return true;
            }
          }
        }
      }

      return false;
    }

    // Without an order, starting needs a correct tariff or an available preliminary cost;
    // isOrderPending returns true for a missing order.
    isCorrectTariff = PaymentManager.getInstance().hasCorrectTariff() || isPreliminaryCostAvailable();
    orderPending = isOrderPending();

    return isCorrectTariff && orderPending;
  }

  /**
   * Filters by crew id rather than position, so every row with that id is removed and an unknown
   * id leaves the list unchanged apart from the visibility refresh. Unlike onDriverRemoved, it
   * does not notify the listener.
   */
  public void removeDriverById(long crewId) {
    List<Crew> newDrivers = new ArrayList<>();
    List<Crew> oldDrivers = driversAdapter.getItems();
    if (oldDrivers == null) {
      oldDrivers = new ArrayList<>();
    }

    for (int i = 0, N = oldDrivers.size(); i < N; i++) {
      Crew crew = oldDrivers.get(i);
      if (crew.getCrewId() != crewId) {
        newDrivers.add(crew);
      }
    }

    if (!newDrivers.isEmpty()) {
      messageView.setVisibility(View.GONE);
      driversRecycler.setVisibility(View.VISIBLE);
      hideProgress();
    } else {
      messageView.setVisibility(View.VISIBLE);
      driversRecycler.setVisibility(View.INVISIBLE);
      showProgress();
    }

    DiffUtil.Callback drawerUsersDiffCallback = new DriversDiffCallback(driversAdapter.getItems(), newDrivers);
    DiffUtil.DiffResult localityResult = DiffUtil.calculateDiff(drawerUsersDiffCallback);
    driversAdapter.setItems(newDrivers);
    localityResult.dispatchUpdatesTo(driversAdapter);
  }

  /**
   * Only the adapter and the animation are reset; the message and progress views keep their
   * visibility and acceptedCrew is kept.
   */
  public void clear() {
    driversAdapter.clear();
    stopProgressAnimation();
  }

  @Nullable
  public Crew getAcceptedCrew() {
    return acceptedCrew;
  }

  public View getBlackBackground() {
    return blackBackgroundView;
  }

  public void setListener(@Nullable AuctionDriversListener listener) {
    this.listener = listener;
  }

  /**
   * Either list may be null and then counts as empty. Rows match by crew id, and a matched row is
   * redrawn when any shown field differs.
   */
  private static class DriversDiffCallback extends DiffUtil.Callback {
    private final List<Crew> oldDrivers;
    private final List<Crew> newDrivers;

    public DriversDiffCallback(List<Crew> oldDrivers, List<Crew> newDrivers) {
      this.oldDrivers = oldDrivers;
      this.newDrivers = newDrivers;
    }

    /**
     * Null equals only null; otherwise compareTo decides, so NaN equals NaN and 0.0 differs from
     * -0.0.
     */
    private boolean isSameDouble(@Nullable Double a, @Nullable Double b) {
      if (a == null && b == null) {
        return true;
      }

      if (a == null && b != null) {
        return false;
      }

      if (b == null && a != null) {
        return false;
      }

      return a.compareTo(b) == 0;
    }

    /**
     * Null equals only null; non-null strings match ignoring case, so "abc" and "ABC" count as
     * unchanged.
     */
    private boolean isSameString(@Nullable String a, @Nullable String b) {
      if (a == null && b == null) {
        return true;
      }

      if (a == null && b != null) {
        return false;
      }

      if (b == null && a != null) {
        return false;
      }

      return a.equalsIgnoreCase(b);
    }

    @Override
    public int getOldListSize() {
      return oldDrivers != null ? oldDrivers.size() : 0;
    }

    @Override
    public int getNewListSize() {
      return newDrivers != null ? newDrivers.size() : 0;
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
      // DiffUtil calls this only for pairs where areItemsTheSame returned true, which needs both
      // lists non-null.
      Crew oldDriver = oldDrivers.get(oldPosition);
      Crew newDriver = newDrivers.get(newPosition);

      // Coordinates are compared after IdFormatUtils.round with 6, so only differences that
      // survive that rounding redraw the row.
      return isSameString(oldDriver.getCarModel(), newDriver.getCarModel()) &&
             isSameString(oldDriver.getFormattedCarColor(), newDriver.getFormattedCarColor()) &&
             isSameString(oldDriver.getCarNumber(), newDriver.getCarNumber()) &&
             isSameString(oldDriver.getDriverName(), newDriver.getDriverName()) &&
             Double.compare(IdFormatUtils.round(oldDriver.getLongitude(), 6), IdFormatUtils.round(newDriver.getLongitude(), 6)) == 0 &&
             Double.compare(IdFormatUtils.round(oldDriver.getLatitude(), 6), IdFormatUtils.round(newDriver.getLatitude(), 6)) == 0 &&
             oldDriver.getPassengerPlaces() == newDriver.getPassengerPlaces() &&
             oldDriver.getRating() == newDriver.getRating() &&
             oldDriver.getFavouriteKind().equals(newDriver.getFavouriteKind()) &&
             isSameDouble(oldDriver.getDriverCost(), newDriver.getDriverCost()) &&
             isSameString(oldDriver.getOfferTime(), newDriver.getOfferTime());
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
      Crew oldDriver = oldDrivers != null ? oldDrivers.get(oldPosition) : null;
      Crew newDriver = newDrivers != null ? newDrivers.get(newPosition) : null;

      // Rows are the same item when both exist and their crew ids are equal.
      return newDriver != null && oldDriver != null && newDriver.getCrewId() == oldDriver.getCrewId();
    }
  }

  /**
   * Callbacks taking driverId receive the value from getDriverIdAt, which is -1 for an
   * out-of-range position; onDriversUpdating and onDriversUpdated bracket a removal in
   * onDriverRemoved.
   */
  public interface AuctionDriversListener {
    void onDriverSelectedAt(int driverId);
    void onDriverClicked(int driverId);
    void onBlackBackgroundClicked();
    void onDriversUpdating();
    void onDriversUpdated();
    void onDriverRemoved(int driverId);
  }
}
