/*
 * Process-wide access point to the current order kept in an OrderStore, plus contact details
 * derived from it. loadOrderAsync returns the store's cached order, marked CACHE_CHECKED, when
 * preferences allow caching. Otherwise it parses the order inside a task, marks it NETWORK_VALID,
 * keys it by id and puts it in the store. The lookups by company (phone, description, address) all
 * read the same store and return null when the company or its order is missing. Observers follow
 * store changes through the observable taken from the store.
 */
package app.order;

import android.text.TextUtils;
import android.util.Patterns;

import com.google.gson.JsonObject;

import loading.OrderLoadState.LoadStatus;

import orderdata.OrderCacheKeys;
import orderdata.OrderContactsMapper;
import orderdata.OrderParser;
import orderdata.OrderStore;

import observables.OrderObservable;

import ordermodels.OrderAddress;
import ordermodels.OrderModel;

import tasks.Task2;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

import session.SessionManager;

import company.Company;
import company_info.TaxiCompanyInfoProvider;

import config.AppConfig;

import logging.AppLogger;

import prefs.Preferences;

import settings.AppSettings;

public class OrderDataCache {

  /**
   * volatile so that the double-checked locking in getInstance publishes a fully built instance to
   * other threads.
   */
  private static volatile OrderDataCache instance;
  private final OrderStore store = new OrderStore();
  /**
   * Taken once from the store at construction; getObservable always returns this same object.
   */
  private final OrderObservable<OrderModel> observable = store.getObservable();

  private final OrderContactsMapper mapper = new OrderContactsMapper();

  public static OrderDataCache getInstance() {
    if (instance == null) {
      synchronized (OrderDataCache.class) {
        if (instance == null) {
          instance = new OrderDataCache();
        }
      }
    }

    return instance;
  }

  private static OrderModel loadOrder(String id) throws Exception {
    return OrderParser.parse(id);
  }

  /**
   * Sets the status and the cache key before put, so the model enters the store already marked and
   * keyed.
   */
  private OrderModel prepareLoaded(String id, OrderModel model) throws Exception {
    model.setStatus(LoadStatus.NETWORK_VALID);
    OrderStore.setCacheKey(model, id);
    store.put(model);

    return model;
  }

  /**
   * Stale when there is no order or the order belongs to another company; company must not be
   * null, or getId throws.
   */
  public static boolean isCacheStale(OrderModel order, Company company) {
    return order == null || order.getCompanyId() != company.getId();
  }

  /**
   * A call needs a logged-in user, calling enabled in the config and a non-empty number.
   */
  public boolean isCallAllowed(String phone) {
    return null != SessionManager.getInstance().getCurrentUser() &&
           AppConfig.getInstance().isCallEnabled() && !TextUtils.isEmpty(phone);
  }

  public String getCacheKey() {
    return OrderCacheKeys.getCacheKey();
  }

  public ChatsLinks getChatsLinks() {
    return mapper.toChatsLinks(OrderCacheKeys.getChatsLinksKey());
  }

  public String getOfficePhoneFor(Company com) {
    if (com == null) return null;

    OrderModel order = findOrder(com);

    if (order == null) return null;

    // The resource office phone is passed to the mapper as the fallback.
    return mapper.getOfficePhone(order, getOfficePhone());
  }

  /**
   * The phone kept with the current company's cached order (the resource office phone when that
   * order has none); null without a cached order.
   */
  public String getPhoneNumber() {
    return getOfficePhoneFor(SessionManager.getInstance().getCompany());
  }

  /** The support e-mail of the company's customization; null without a company or one. */
  public String getSupportEmail(Company com) {
    JsonObject custom = AppSettings.getInstance().getCustomization();
    return com != null && custom != null && custom.has("support_email") ? custom.get("support_email").getAsString() : null;
  }

  /** The company's first phone; null without a company or phones. */
  public String getSupportContact(Company com) {
    return com == null || com.getPhones().isEmpty() ? null : com.getPhones().get(0);
  }

  public boolean isValidEmail(String email) {
    return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /** Where the company's app is found, from its description. */
  public String getLinkUrl() {
    return TaxiCompanyInfoProvider.getInstance().getLink();
  }

  public String getOfficePhone() {
    return TaxophoneApplication.instance().getString(R.string.taxi_office_phone);
  }

  public String getOrderDescription(Company com) {
    if (com == null) return null;

    OrderModel order = findOrder(com);

    if (order == null) return null;

    return mapper.getDescription(order);
  }

  public String getOrderAddress(Company com) {
    if (com == null) return null;

    // Same lookup as findOrder.
    OrderModel order = store.find(com);

    if (order == null) return null;

    OrderAddress address = order.getAddress();

    if (address == null) return null;

    return address.getText();
  }

  public OrderModel findOrder(Company com) {
    return store.find(com);
  }

  public OrderObservable<OrderModel> getObservable() {
    return observable;
  }

  public Task2<OrderModel> loadOrderAsync(String id) {
    AppLogger.getInstance().debug(OrderDataCache.class, "LOADING", "I started");

    // With caching on and an order cached, nothing is parsed and the returned task holds that
    // order; id is not used on this path.
    if (Preferences.getInstance().isOrderCacheEnabled()) {
      OrderModel order = store.getCached();
      if (order != null) {
        order.setStatus(LoadStatus.CACHE_CHECKED);
        store.put(order);
        return Task2.just(order);
      }
    }

    // Otherwise the order is parsed from id and passed through prepareLoaded inside the returned
    // task.
    return Task2.fromCallable(() -> loadOrder(id))
        .map(model -> prepareLoaded(id, model));

  }

  public void updateStatus(LoadStatus status, Company com) {
    // Requires a stored order for com; if findOrder returns null, setStatus throws
    // NullPointerException.
    OrderModel order = findOrder(com);

    order.setStatus(status);
    store.put(order);
  }
}
