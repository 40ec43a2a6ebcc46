/*
 * Screen contract for the current-orders list. It sets up tabs, chips, the top bar and two
 * adapters, one for orders and one for bundles, and fills them. It switches between loading,
 * content and empty states and shows messages and dialogs that take Kotlin callbacks.
 * getCurrentOrders, getCurrentBundles and getSelectedChip let a caller read back what is shown.
 */
package currentorders;

import android.view.View;

import com.google.android.material.tabs.TabLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import base.ActionCallback;

import java.util.List;

import kotlin.Unit;

import ordermodels.Order;

import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface CurrentOrdersView {

  void showMessage(String message);

  /**
   * Takes a tab id as an int, not a CurrentOrdersTab value.
   */
  void selectTab(int tabId);

  void showDialog(String timerText, String title, Function0<Unit> callback);

  void showConfirm(String timerText, Function0<Unit> callback);

  void setupChips(boolean visible, Function1<? super Integer, Unit> callback);

  List<View> getAllTabs();

  void setupTabs(boolean force, TabLayout.OnTabSelectedListener callback, int bottomPadding, int fabHeight);

  void setTopBar(TopBarView topBar, ActionCallback callback, String title);

  void setupOrdersAdapter(Function1<? super Integer, Unit> callback);

  void setupBundlesAdapter(Function1<? super Integer, Unit> callback);

  void setActionButtonState(boolean visible);

  void setOrdersAdapterContent(List<? extends Order> orders);

  void setBundlesAdapterContent(List<? extends OrderBundle> orders);

  void hideProgress();

  void showContent();

  void setLoading(boolean force, boolean visible);

  List<OrderBundle> getCurrentBundles();

  List<Order> getCurrentOrders();

  void showEmpty();

  int getSelectedChip();
}
