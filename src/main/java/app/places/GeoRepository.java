/*
 * Acts as one shared entry point for place search and location data, passing each call on to the
 * geo service manager, app settings, geo config, user session and order manager. Place searches
 * run inside RxJava Singles, so the blocking lookup starts only when a subscriber arrives. The
 * instance also tracks one pending network request and a list of database cursors, and
 * cancelRequests releases both together. Several boolean flags and a source string are only stored
 * and returned here, for other code to read.
 */
package app.places;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import menu.SavedAddressType;
import component.AppComponent;
import app.geo.AppSettings;
import app.geo.GeoConfig;
import app.geo.GeoServiceManager;
import app.geo.MapProvider;
import app.geo.MapProvider.ProviderType;
import ordering.OrderManager;
import prefs.Preferences;
import ordermodels.Order;
import app.search.GeoQuery;
import app.search.SearchFilter;
import app.search.SearchPlace;
import session.UserSession;
import version.Version;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;

import retrofit2.Call;

public class GeoRepository {

  /**
   * Created on the first getInstance call and reused by every call after that.
   */
  private static GeoRepository instance;

  /**
   * The pending request that cancelRequests cancels and clears; setRequest overwrites it without
   * cancelling the request it replaces.
   */
  @Nullable private Call<JsonObject> request;
  /**
   * Cursors to be closed by cancelRequests; stays null until the first registerCursor call, so
   * every reader checks for null.
   */
  @Nullable private List<Cursor> cursors;

  @Nullable private String source;
  @Nullable private String token;

  /**
   * visible and autoRefresh start true and the other three flags start false; this class only
   * stores and returns them.
   */
  private boolean visible = true;
  private boolean autoRefresh = true;
  private boolean enabled;
  private boolean stale;
  private boolean active;

  private static ArrayList<SearchPlace> searchPlaces(
      String search, SearchFilter filter, SavedAddressType type, String suggestion)
      throws Exception {
    return GeoServiceManager.getInstance().findPlaces(search, filter, type, suggestion);
  }

  private static ArrayList<SearchPlace> searchNearest(GeoQuery query) throws Exception {
    return GeoServiceManager.getInstance().findNearestPlaces(query);
  }

  /**
   * True for four of the provider types; a null provider type matches none of them and gives
   * false.
   */
  private boolean usesGoogleProvider() {
    final MapProvider.ProviderType type = GeoServiceManager.getInstance().getProviderType();
    return type == MapProvider.ProviderType.GOOGLE
        || type == MapProvider.ProviderType.TM_GEO_SERVICE_AND_GOOGLE
        || type == MapProvider.ProviderType.TAXI_MASTER_AND_GOOGLE
        || type == MapProvider.ProviderType.TM_GEO_SERVICE_THEN_GOOGLE;
  }

  public static GeoRepository getInstance() {
    if (instance == null) {
      instance = new GeoRepository();
    }
    return instance;
  }

  public boolean isConfigured() {
    return AppSettings.isConfigured();
  }

  /**
   * Stops tracking the cursor but does not close it; a null cursor or an absent or empty list is
   * ignored, and any error thrown by the removal is swallowed.
   */
  public void unregisterCursor(Cursor cursor) {
    if (cursor == null) {
      return;
    }
    if (cursors == null || cursors.isEmpty()) {
      return;
    }
    try {
      cursors.remove(cursor);
    } catch (Throwable ignored) {
    }
  }

  public void setAutoRefresh(boolean autoRefresh) {
    this.autoRefresh = autoRefresh;
  }

  public void setRequest(@Nullable Call<JsonObject> request) {
    this.request = request;
  }

  public void setToken(@Nullable String token) {
    this.token = token;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void setStale(boolean stale) {
    this.stale = stale;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setSource(@Nullable String source) {
    this.source = source;
  }

  /**
   * Defers the blocking nearest-place lookup until subscription; an exception from the lookup
   * reaches the subscriber as the Single's error.
   */
  public Single<ArrayList<SearchPlace>> searchNearestAsync(GeoQuery query) {
    return Single.fromCallable(() -> searchNearest(query));
  }

  public Single<ArrayList<SearchPlace>> searchPlacesAsync(
      String search, SearchFilter filter, SavedAddressType type, String suggestion) {
    // Each new subscription runs the text search again, because fromCallable calls the lambda once
    // per subscriber.
    return Single.fromCallable(() -> searchPlaces(search, filter, type, suggestion));
  }

  /**
   * Null cursors are skipped; the list is created on first use, and adding the same cursor twice
   * stores two entries.
   */
  public void registerCursor(Cursor cursor) {
    if (cursor == null) {
      return;
    }
    if (cursors == null) {
      cursors = new ArrayList<>();
    }
    cursors.add(cursor);
  }

  /**
   * With no active-order flag tracking is allowed; with the flag set, a missing order or a null
   * state also allows it, and otherwise the order's state must appear in the active states list.
   */
  public boolean isTrackingAllowed() {
    if (!OrderManager.getInstance().hasActiveOrderFlag()) {
      return true;
    }
    final Order order = OrderManager.getInstance().getCurrentOrder();
    final String status = order != null ? order.getState() : null;
    return status == null || Order.getActiveStates().contains(status);
  }

  public boolean canUseProvider() {
    // An API version of 1.13 or later always returns false, whatever the provider; older versions
    // depend on the provider type.
    if (AppComponent.getInstance().getApiVersion().isAtLeast(new Version(1, 13))) {
      return false;
    }
    return usesGoogleProvider();
  }

  /**
   * Cancels and forgets the pending request first, then closes each registered cursor that is
   * still open.
   */
  public void cancelRequests() {
    if (request != null) {
      request.cancel();
      request = null;
    }
    if (cursors == null || cursors.isEmpty()) {
      return;
    }
    for (Cursor cursor : cursors) {
      if (cursor != null) {
        // Errors from a single cursor are swallowed, so one failing close does not stop the loop
        // from reaching the remaining cursors.
        try {
          if (!cursor.isClosed()) {
            cursor.close();
          }
        } catch (Throwable ignored) {
        }
      }
    }
    // Clearing the list afterwards means a later cancel or unregister does not visit these closed
    // cursors again.
    cursors.clear();
  }

  public double getLatitude() {
    return AppSettings.getLatitude();
  }

  public double getLongitude() {
    return AppSettings.getLongitude();
  }

  public boolean isRestricted() {
    // True only when the user is neither authorized nor verified.
    return !UserSession.getInstance().isAuthorized() && !UserSession.getInstance().isVerified();
  }

  @Nullable
  public ProviderType getProvider() {
    return GeoServiceManager.getInstance().getProviderType();
  }

  @Nullable
  public String getApiKey() {
    return GeoConfig.getApiKey();
  }

  @Nullable
  public String getRegion() {
    return GeoConfig.getRegion();
  }

  @Nullable
  public String getSessionId() {
    return AppSettings.getSessionId();
  }

  public int getRadius() {
    return AppSettings.getRadius();
  }

  @Nullable
  public String getSource() {
    return source;
  }

  @Nullable
  public String getDeviceId() {
    return AppSettings.getDeviceId();
  }

  @NonNull
  public String getRawLocation() {
    // Longitude comes before latitude; for example, longitude 30.5 and latitude 59.9 give
    // "30.5,59.9".
    return String.format("%1$s,%2$s", AppSettings.getRawLongitude(), AppSettings.getRawLatitude());
  }

  @NonNull
  public String getLocationString() {
    return String.format("%1$s,%2$s", getLongitude(), getLatitude());
  }

  public boolean isAutoRefresh() {
    return autoRefresh;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Requires a non-empty session id first; the forced-search preference then returns true,
   * skipping both the provider check and the server-search setting.
   */
  public boolean isServerSearchAvailable() {
    if (TextUtils.isEmpty(getSessionId())) {
      return false;
    }
    if (Preferences.getInstance().isServerSearchForced()) {
      return true;
    }
    final ProviderType type = getProvider();
    if (type == null) {
      return false;
    }
    // Without the forced preference, the provider must be one of the seven listed types and the
    // app-level server search setting must also be on.
    return (type.equals(ProviderType.TAXI_MASTER)
            || type.equals(ProviderType.TAXI_MASTER_AND_YANDEX)
            || type.equals(ProviderType.TAXI_MASTER_THEN_YANDEX)
            || type.equals(ProviderType.TAXI_MASTER_AND_GOOGLE)
            || type.equals(ProviderType.TAXI_MASTER_THEN_DOUBLE_GIS)
            || type.equals(ProviderType.TM_GEO_SERVICE_AND_TAXI_MASTER)
            || type.equals(ProviderType.TAXI_MASTER_AND_DOUBLE_GIS_BY_TM))
        && AppSettings.isServerSearchEnabled();
  }

  public boolean isInsideServiceArea(LatLng point) {
    return GeoConfig.isInsideServiceArea(point);
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isStale() {
    return stale;
  }

  public boolean isActive() {
    return active;
  }
}
