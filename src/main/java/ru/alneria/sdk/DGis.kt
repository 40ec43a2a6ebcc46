package ru.alneria.sdk

import ru.alneria.sdk.platform.LowMemoryHandler
import ru.alneria.sdk.platform.UiThreadExecutor

/**
 * Точка входа в SDK.
 */
public object DGis {
    private var sdkContext: Context? = null
    private var lowMemoryHandler: LowMemoryHandler = LowMemoryHandler()

    /**
     * Получить текущий контекст SDK.
     *
     * @throws [RuntimeException] если SDK ещё не инициализирован.
     */
    @JvmStatic
    public fun context(): Context {
        // Throws until initialize has run at least once.
        return sdkContext ?: throw RuntimeException("you need initialize DGis SDK first")
    }

    private fun getAppInfo(appContext: android.content.Context): VendorAppInfo {
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val packageName = appContext.packageName
        // Example: versionName "2.3" with versionCode 45 gives "2.3(45)". A null versionName gives
        // "(45)".
        val version = "${packageInfo.versionName ?: ""}(${packageInfo.versionCode})"
        return VendorAppInfo(packageName, version)
    }

    /**
     * Инициализация SDK. Повторные вызовы возвращают уже созданный контекст.
     *
     * @param appContext контекст приложения.
     * @param apiKeys ключи доступа к API.
     * @param httpOptions HTTP-настройки.
     * @param logOptions настройки логгирования.
     * @param dataCollectConsent разрешение на сбор данных.
     *
     * @return Экземпляр текущего контекста.
     */
    @JvmStatic
    @JvmOverloads
    public fun initialize(
        appContext: android.content.Context,
        apiKeys: ApiKeys,
        httpOptions: HttpOptions = HttpOptions(null, false),
        logOptions: LogOptions = LogOptions(LogLevel.WARNING),
        dataCollectConsent: PersonalDataCollectionConsent = PersonalDataCollectionConsent.GRANTED
    ): Context {
        // Everything inside this block runs only on the first call. Later calls ignore all their
        // arguments and return the existing context.
        if (sdkContext == null) {
            defaultExecutor = UiThreadExecutor()
            globalApplicationContext = appContext;
            // The native library must be loaded before the first external call below.
            System.loadLibrary("dgisfull-1.6.14");
            // The executor and application context are set before this call, so native code can
            // already rely on them.
            sdkContext = Global.`$createContext`(
                appContext,
                apiKeys,
                getAppInfo(appContext),
                httpOptions,
                logOptions,
                dataCollectConsent,
            )

            // The handler is registered only once, together with the context.
            lowMemoryHandler.register(appContext)
        }
        return sdkContext!!
    }
}
