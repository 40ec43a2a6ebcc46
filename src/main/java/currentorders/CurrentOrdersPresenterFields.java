/*
 * Static setters that each write one dependency straight into a field of a
 * CurrentOrdersPresenterImpl, with no checks, so null is stored as given. The field names do not
 * follow the types they hold. router takes an AddressSource, settings an AppComponent, logger an
 * OrderListRepository and navigator a UserSession. timer takes an AppLogger, dialogs an
 * OrderManager, resources a PaymentManager, repository a RequirementsProvider, driver a Settings2
 * and orders an Environment. Wiring must therefore go by the parameter type.
 */
package currentorders;

import ru.zenrenix.taxophone.provider.order_provider.internal.OrderListRepository;

import ordering.OrderManager;

import app.payment.PaymentManager;

import settings.Settings2;

import environment.Environment;

import component.AppComponent;

import analytics.AddressSource;

import session.UserSession;

import logging.AppLogger;

import requirements.RequirementsProvider;

public final class CurrentOrdersPresenterFields {

  public static void setRouter(CurrentOrdersPresenterImpl instance, AddressSource router) {
    instance.router = router;
  }

  public static void setSettings(CurrentOrdersPresenterImpl instance, AppComponent settings) {
    instance.settings = settings;
  }

  public static void setLogger(CurrentOrdersPresenterImpl instance, OrderListRepository logger) {
    instance.logger = logger;
  }

  public static void setNavigator(CurrentOrdersPresenterImpl instance, UserSession navigator) {
    instance.navigator = navigator;
  }

  public static void setTimer(CurrentOrdersPresenterImpl instance, AppLogger timer) {
    instance.timer = timer;
  }

  public static void setDialogs(CurrentOrdersPresenterImpl instance, OrderManager dialogs) {
    instance.dialogs = dialogs;
  }

  public static void setResources(CurrentOrdersPresenterImpl instance, PaymentManager resources) {
    instance.resources = resources;
  }

  public static void setRepository(CurrentOrdersPresenterImpl instance,
      RequirementsProvider repository) {
    instance.repository = repository;
  }

  public static void setDriver(CurrentOrdersPresenterImpl instance, Settings2 driver) {
    instance.driver = driver;
  }

  public static void setOrders(CurrentOrdersPresenterImpl instance, Environment orders) {
    instance.orders = orders;
  }
}
