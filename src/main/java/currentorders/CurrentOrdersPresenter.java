package currentorders;

import ordering.OrderManager;

import settings.Settings2;

import session.UserSession;

import analytics.AddressSource;

import mvp.BasePresenter;

/**
 * Current-orders screen contract; the screens an order or bundle opens, finish and errors reach the
 * Listener set by attachListener.
 */
public interface CurrentOrdersPresenter extends BasePresenter<CurrentOrdersView> {

  AddressSource getRouter();

  UserSession getUserSession();

  OrderManager getOrderManager();

  Settings2 getUserSettings();

  void attachListener(Listener listener);

  void showTab(CurrentOrdersTab tab);

  void onStart();

  void release();

  String getTitle();

  interface Listener {

    void openMainScreen();

    void openBundlesStatus();

    void openFinishOrder();

    void onFinish();

    boolean handleError(Throwable throwable);

    /** The host has orders to show; true unless it knows better. */
    default boolean hasData() {
      return true;
    }

    void openSelectCrew();
  }
}
