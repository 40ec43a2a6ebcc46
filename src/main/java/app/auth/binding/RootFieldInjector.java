/*
 * Static setters, one per field, that store a supplied dependency directly in a RootTarget. A
 * setter's parameter type and target field, not its name, tell what it writes. For example,
 * setOrderRepository stores an AppComponent in appComponent, setLocationProvider stores an
 * AppLogger in appLogger, and setCarRepository stores AppPushSettings.
 */
package app.auth.binding;

import ordering.OrderManager;

import locale.LocaleManager;

import app.payment.PaymentManager;

import logging.AppLogger;

import analytics.AddressSource;

import app.order.OrderDataCache;

import ru.zenrenix.taxophone.provider.order_provider.internal.ChatRepository;

import session.SessionManager;

import component.AppComponent;

import push.AppPushSettings;

import config.AppConfig;

public final class RootFieldInjector {
    public static void setSession(RootTarget target, AddressSource param) {
        target.session = param;
    }

    public static void setOrderRepository(RootTarget target, AppComponent param) {
        target.appComponent = param;
    }

    public static void setClientRepository(RootTarget target, AppConfig param) {
        target.appConfig = param;
    }

    public static void setDriverRepository(RootTarget target, OrderManager param) {
        target.orderManager = param;
    }

    public static void setUserRepository(RootTarget target, LocaleManager param) {
        target.localeManager = param;
    }

    public static void setLocationProvider(RootTarget target, AppLogger param) {
        target.appLogger = param;
    }

    public static void setTariffRepository(RootTarget target, PaymentManager param) {
        target.paymentManager = param;
    }

    public static void setMessageRepository(RootTarget target, ChatRepository param) {
        target.messageRepository = param;
    }

    public static void setCarRepository(RootTarget target, AppPushSettings param) {
        target.appPushSettings = param;
    }

    public static void setSettingsRepository(RootTarget target, OrderDataCache param) {
        target.orderDataCache = param;
    }

    /**
     * Writes the SessionManager to sessionManager. This is a different field from session, which
     * setSession fills with an AddressSource.
     */
    public static void setPreferenceStorage(RootTarget target, SessionManager param) {
        target.sessionManager = param;
    }
}
