package currentorders;

import ordering.OrderManager;

import settings.Settings2;

import session.UserSession;

import analytics.AddressSource;

import mvp.BasePresenter;

/**
 * Current-orders screen contract; events such as refresh, back, load start, finish, error and
 * cancel reach the Listener set by attachListener.
 */
public interface CurrentOrdersPresenter extends BasePresenter<CurrentOrdersView> {

  AddressSource getRouter();

  UserSession getLocationProvider();

  OrderManager getSettings();

  Settings2 getTimer();

  void attachListener(Listener listener);

  void showTab(CurrentOrdersTab tab);

  void onStart();

  void release();

  String getTitle();

  interface Listener {

    void onRefresh();

    void onBack();

    void onLoadStarted();

    void onFinish();

    boolean handleError(Throwable throwable);

    boolean canRetry();

    void onCancel();
  }
}
