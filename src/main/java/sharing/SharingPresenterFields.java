/*
 * Static setters that write dependencies directly into a SharingPresenterImpl's fields, without
 * checks. router holds an AddressSource, timer an AppLogger, resources a PaymentManager and logger
 * an Analytics.
 */
package sharing;

import app.payment.PaymentManager;

import analytics.AddressSource;

import logging.AppLogger;

import analytics.Analytics;

public final class SharingPresenterFields {

  public static void setRouter(SharingPresenterImpl instance, AddressSource router) {
    instance.router = router;
  }

  public static void setTimer(SharingPresenterImpl instance, AppLogger timer) {
    instance.timer = timer;
  }

  public static void setResources(SharingPresenterImpl instance, PaymentManager resources) {
    instance.resources = resources;
  }

  public static void setLogger(SharingPresenterImpl instance, Analytics logger) {
    instance.logger = logger;
  }
}
