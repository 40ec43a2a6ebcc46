/*
 * Static native functions: $createContext builds an SDK Context from a platform object, API keys,
 * app info, HTTP, log and consent options, and each getter returns a manager tied to a given
 * Context.
 */
package ru.alneria.sdk;

/**
 * Глобальные сущности SDK.
 */
public final class Global {

    public static final native HttpCacheManager getHttpCacheManager(Context context);

    public static final native LocaleManager getLocaleManager(Context context);

    public static final native SystemMemoryManager getSystemMemoryManager(Context context);

    public static final native Context $createContext(Object platformContext, ApiKeys keys, VendorAppInfo appInfo, HttpOptions httpOptions, LogOptions logOptions, PersonalDataCollectionConsent consent);
}
