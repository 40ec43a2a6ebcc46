/*
 * Gets one location fix for a screen from up to three sources: the platform LocationManager,
 * Google's fused provider and the Yandex locator, chosen by LocationProvider's source flags. A
 * request stores a callback and clears locationReceived. Permission and settings checks then lead
 * to requestLocation, which starts the chosen sources. The first source to deliver sets the gate,
 * hands the fix to the waiting callbacks, stores it in LocationProvider and stops further updates.
 * In combined mode, a fix also starts a two-second timer whose handler delivers that fix to any
 * callback still waiting. A Yandex error restarts the device and Google sources. Listeners are
 * built in onCreate, removed in onPause and torn down in onDestroy.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import location.LocationProvider;

import locator.LocationCallbackWrapper;
import locator.YandexLocator;

import logging.AppLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BasePaymentActivity;

import state.StateManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LocationActivity extends BasePaymentActivity {

    /**
     * Receives a fix. Each stored consumer is called at most once per request and then dropped.
     */
    public interface LocationConsumer {
        void accept(Location location);
    }

    /**
     * Set by requestGoogleLocation and cleared as soon as a fix is handed to it.
     */
    private LocationConsumer pendingCallback;
    /**
     * Set by requestYandexLocation and cleared as soon as a fix is handed to it.
     */
    private LocationConsumer fallbackCallback;
    private FusedLocationProviderClient fusedClient;
    /**
     * Replaced by initLocationCallback. When the referent is gone or marked cleared,
     * requestGoogleUpdates rebuilds it through restartLocationUpdates.
     */
    private WeakReference<LocationCallbackWrapper> locationCallbackRef;
    /**
     * Replaced by initLocationListener. When the referent is gone, requestDeviceUpdates rebuilds
     * it through restartLocationUpdates.
     */
    private WeakReference<LocationListener> locationListenerRef;
    private LocationManager locationManager;
    /**
     * The two-second Google fallback timer. A source that delivers first disposes it.
     */
    private io.reactivex.disposables.Disposable timeoutDisposable;
    private io.reactivex.disposables.Disposable yandexDisposable;
    private LocationRequest locationRequest;
    private io.reactivex.disposables.CompositeDisposable compositeDisposable;
    /**
     * Set only by onYandexError, and this class has no code that resets it, so after the first
     * Yandex error shouldUseYandex2 stays true for this activity.
     */
    private boolean yandexFailed;
    /**
     * The first-fix gate. It is reset to false when a request starts and after a Yandex error; any
     * source that sets it blocks later sources from delivering.
     */
    private boolean locationReceived;
    /**
     * Example: with isGpsUsed false and the network provider enabled, the result is
     * NETWORK_PROVIDER. If that provider is off, or locationManager is still null, the result is
     * GPS_PROVIDER.
     */
    private String getLocationProvider() {
        boolean useGoogleMapsSettings = LocationProvider.getInstance().isGpsUsed();
        if (!useGoogleMapsSettings && isNetworkProviderEnabled()) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return LocationManager.GPS_PROVIDER;
    }

    private int getLocationPriority() {
        return LocationProvider.getInstance().isGpsUsed() ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    /**
     * Without permission this returns silently and no callback ever fires. Otherwise Play services
     * checks the device settings against locationRequest, which is created lazily here if onCreate
     * skipped it.
     */
    private void checkLocationSettings2(boolean enableGoogleMaps) throws SecurityException {
        if (!hasLocationPermission()) {
            return;
        }

        if (locationRequest == null) {
            locationRequest = createLocationRequest();
        }
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        // Both listeners are tied to this activity, so Play services drops them when the activity
        // stops.
        task.addOnSuccessListener(this, this::onSettingsResolved);
        task.addOnFailureListener(this, e -> onSettingsFailed(enableGoogleMaps, e));
    }

    private String getGpsStatusText() {
        return LocationProvider.getInstance().isGpsUsed() ? "using GPS" : "GPS not used";
    }

    /**
     * The time of the last settings dialog stored in LocationProvider, plus 30 minutes. For
     * example, a stored value of 0 ms gives an expiry of 1,800,000 ms.
     */
    private Calendar getCacheExpiry(){
        Calendar cacheExp = Calendar.getInstance();
        cacheExp.setTimeInMillis(LocationProvider.getInstance().getSettingsRequestTime());
        cacheExp.add(Calendar.MINUTE, 1*30);
        return cacheExp;
    }

    /**
     * The field stays null unless the device source or combined mode applies and permission is
     * granted, and every device-side path checks for that null.
     */
    private void initLocationManager() {
        boolean locationManagerNeeded = isDeviceLocationAllowed() || shouldUseYandex2();
        if (locationManagerNeeded && hasLocationPermission()) {
            Context appContext = this.getApplicationContext();
            this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Any earlier listener is unregistered and dropped before the new one is built. The new
     * listener is only held weakly here and starts receiving updates only when
     * requestDeviceUpdates registers it.
     */
    private void initLocationListener() {
        if ((isDeviceLocationAllowed() || shouldUseYandex2()) && locationManager != null) {
            if (locationListenerRef != null) {
                LocationListener oldListener = locationListenerRef.get();
                if (oldListener != null) {
                    locationManager.removeUpdates(oldListener);
                }
                locationListenerRef.clear();
                locationListenerRef = null;
            }

            LocationListener locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    // Only the first fix after a request passes this gate. Later fixes, including
                    // ones from other sources, are ignored.
                    if (!locationReceived) {

                        // With the device source on, the fix goes to both consumers, this listener
                        // unregisters itself, and the fix is stored and logged.
                        if (isDeviceLocationAllowed()) {
                            locationReceived = true;
                            if (pendingCallback != null) {
                                pendingCallback.accept(location);
                                pendingCallback = null;
                            }
                            if (fallbackCallback != null) {
                                fallbackCallback.accept(location);
                                fallbackCallback = null;
                            }
                            if(locationManager != null){
                                locationManager.removeUpdates(this);
                            }

                            // Locks on the class object, like the other store-and-log blocks in
                            // this class, so writes to LocationProvider from these paths do not
                            // overlap.
                            synchronized (LocationActivity.class) {
                                LocationProvider.getInstance().setLocation(location);
                                String msg = String.format("Location obtained from device api %1$s", getGpsStatusText());
                                AppLogger.getInstance().debug(LocationActivity.class, msg);
                            }
                        }else if (shouldUseYandex2()) {
                            locationReceived = true;
                            if (timeoutDisposable != null){
                                timeoutDisposable.dispose();
                                timeoutDisposable = null;
                            }
                            if (pendingCallback != null) {
                                pendingCallback.accept(location);
                                pendingCallback = null;
                            }
                            if (fallbackCallback != null) {
                                fallbackCallback.accept(location);
                                fallbackCallback = null;
                            }
                            if(locationManager != null){
                                locationManager.removeUpdates(this);
                            }

                            synchronized (LocationActivity.class) {
                                LocationProvider.getInstance().setLocation(location);
                                String msg = String.format("Location obtained from device api %1$s", getGpsStatusText());
                                AppLogger.getInstance().debug(LocationActivity.class, msg);
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };

            locationListenerRef = new WeakReference<>(locationListener);
        }
    }

    private void initFusedClient() {
        if (isGoogleLocationAllowed() || shouldUseYandex2()) {
            Context appContext = this.getApplicationContext();
            this.fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
            this.locationRequest = LocationRequest.create()
                    .setInterval(1 * 1000)
                    .setFastestInterval(500)
                    .setPriority(getLocationPriority());
        }
    }

    /**
     * Needs fusedClient, so it runs after initFusedClient. Any previous callback is unregistered
     * before a new wrapper replaces it.
     */
    private void initLocationCallback() {

        if ((isGoogleLocationAllowed() || shouldUseYandex2()) && fusedClient != null) {

            if (locationCallbackRef != null) {
                LocationCallbackWrapper oldCallback = locationCallbackRef.get();
                if (oldCallback != null) {
                    fusedClient.removeLocationUpdates(oldCallback);
                }
            }

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (!locationReceived) {
                        // The gate closes here only when the Google source is on or Yandex has
                        // failed. In plain combined mode it stays open, so a later Yandex fix can
                        // still overwrite the stored location.
                        if (isGoogleLocationAllowed() || yandexFailed) {
                            locationReceived = true;
                        }
                        // getLastLocation takes the newest fix in the batch.
                        Location location = locationResult.getLastLocation();
                        if (pendingCallback != null && (isGoogleLocationAllowed() || shouldUseYandex2())) {
                            pendingCallback.accept(location);
                            pendingCallback = null;
                            if (timeoutDisposable != null) {
                                timeoutDisposable.dispose();
                                timeoutDisposable = null;
                            }
                        }
                        if (fallbackCallback != null && (isGoogleLocationAllowed() || shouldUseYandex2())) {
                            fallbackCallback.accept(location);
                            fallbackCallback = null;
                            if (timeoutDisposable != null) {
                                timeoutDisposable.dispose();
                                timeoutDisposable = null;
                            }
                        }
                        // After one fix, both the Google and device updates stop, so each request
                        // produces a single delivery.
                        if(fusedClient != null) {
                            LocationCallbackWrapper callback = locationCallbackRef.get();
                            if(callback != null) {
                                fusedClient.removeLocationUpdates(callback);
                            }
                        }
                        if(locationManager != null) {
                            LocationListener listener = locationListenerRef.get();
                            if(listener != null) {
                                locationManager.removeUpdates(listener);
                            }
                        }
                        synchronized (LocationActivity.class) {
                            if(isGoogleLocationAllowed() || shouldUseYandex2()){
                                String msg = String.format("Location obtained from google api %1$s", getGpsStatusText());
                                AppLogger.getInstance().debug(LocationActivity.class, msg);
                                LocationProvider.getInstance().setLocation(location);
                            }
                        }
                        // In combined mode, a Google fix also starts the two-second fallback
                        // timer, just as a Yandex fix does.
                        if(shouldUseYandex2()) {
                            scheduleGoogleFallback(location);
                        }
                    }
                }
            };
            locationCallbackRef = new WeakReference<>(new LocationCallbackWrapper(locationCallback));
        }
    }

    /**
     * The settings are sufficient, so the sources chosen by the current flags start straight away.
     */
    private void onSettingsResolved(LocationSettingsResponse response) {
        requestLocation();
    }

    /**
     * Only when enableGoogleMaps is true and the failure can be fixed by a system dialog: the
     * onSettingsRequired hook runs, the time is stored for getCacheExpiry, and the dialog opens.
     * Any other failure ends the request without calling a consumer.
     */
    private void onSettingsFailed(boolean enableGoogleMaps, Exception exception) {
        if (enableGoogleMaps) {
            if (exception instanceof ResolvableApiException) {
                onSettingsRequired();
                try {
                    LocationProvider.getInstance().setSettingsRequestTime(System.currentTimeMillis());
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    // onActivityResult matches the same request code 4240 and requests the
                    // location again on RESULT_OK.
                    resolvable.startResolutionForResult(this, 4240);
                } catch (IntentSender.SendIntentException sendEx) {

                }
            }
        }
    }

    /**
     * The settings check runs only when the permission is granted. Otherwise the Yandex request ends with no
     * callback.
     */
    private void onSettingsResult(boolean enableGoogleMaps, com.tbruyelle.rxpermissions2.Permission result) throws Exception {
        if(result.granted){
            checkLocationSettings2(enableGoogleMaps);
        }
    }

    /**
     * Error handler for the permission request in requestYandexLocation; it only logs.
     */
    private static void logError3(Throwable throwable) throws Exception {
        AppLogger.getInstance().error(throwable);
    }

    /**
     * A fix whose latitude or longitude is exactly 0.0 is ignored. For example, (55.7, 0.0) is
     * skipped, and the gate and subscription stay open for a later result.
     */
    private void onYandexLocation(Location location) throws Exception {
        if (!locationReceived && location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
            locationReceived = true;
            if (yandexDisposable != null) {
                yandexDisposable.dispose();
                yandexDisposable = null;
            }
            if (pendingCallback != null) {
                pendingCallback.accept(location);
                pendingCallback = null;
            }
            if (fallbackCallback != null) {
                fallbackCallback.accept(location);
                fallbackCallback = null;
            }
            synchronized (LocationActivity.class) {
                LocationProvider.getInstance().setLocation(location);
                String msg = String.format("Location obtained from yandex api %1$s", "GPS not used");
                AppLogger.getInstance().debug(LocationActivity.class, msg);
            }
            // In combined mode, a two-second timer is started that later hands this same fix to
            // any consumer still waiting.
            if (shouldUseYandex2())  {
                scheduleGoogleFallback(location);
            }
        }
    }

    /**
     * Setting yandexFailed makes shouldUseYandex2 true. The gate reopens, and device and Google
     * updates restart so one of them can supply the fix.
     */
    private void onYandexError(Throwable error) throws Exception {
        locationReceived = false;
        yandexFailed = true;
        AppLogger.getInstance().error(error);
        restartLocationUpdates();
    }

    /**
     * Runs two seconds after a fix in combined mode and delivers that same fix, but only if no
     * other source has closed the gate meanwhile. It does not store the fix again, because the fix
     * was already stored when it arrived.
     */
    private void onGoogleFallback(Location location) throws Exception {
        boolean assigned = !locationReceived;
        if (assigned) {
            synchronized (LocationActivity.class) {
                locationReceived = true;

                if (pendingCallback != null) {
                    pendingCallback.accept(location);
                    pendingCallback = null;
                }

                if (fallbackCallback != null) {
                    fallbackCallback.accept(location);
                    fallbackCallback = null;
                }

                String msg = String.format("Location obtained from google api %1$s", getGpsStatusText());
                AppLogger.getInstance().debug(LocationActivity.class, msg);

                timeoutDisposable.dispose();
            }
        }
    }

    /**
     * A timer error is logged and the timer is disposed.
     */
    private void onGoogleFallbackError(Throwable error) throws Exception {
        AppLogger.getInstance().error(error);
        timeoutDisposable.dispose();
    }

    /**
     * && binds tighter than ||. Example: with combined mode off and Yandex allowed but no Wi-Fi
     * and no SIM, the middle clause is true, so the result is true.
     */
    private boolean shouldUseYandex2() {
        return LocationProvider.getInstance().isCombinedSourceEnabled() || isYandexAllowed() && !isLocationServicesAvailable() || yandexFailed;
    }

    private boolean isDeviceLocationAllowed(){
        return LocationProvider.getInstance().isDeviceSourceEnabled();
    }

    private boolean isGoogleLocationAllowed() {
        return LocationProvider.getInstance().isGoogleSourceEnabled();
    }

    /**
     * Needs both the flag from LocationProvider and a non-empty locator key resource.
     */
    private boolean isYandexAllowed() {
        boolean allowed = LocationProvider.getInstance().isYandexSourceEnabled();
        String yandexKey = getString(R.string.yandex_locator_key);
        return allowed && !TextUtils.isEmpty(yandexKey);
    }

    // Яндекс-локатору нужен ключ и включённый Wi-Fi или SIM-карта
    private boolean isLocationServicesAvailable() {
        String yandexKey = getString(R.string.yandex_locator_key);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager != null && wifiManager.isWifiEnabled();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state other than absent or unknown counts as present; for example, a SIM waiting
        // for its PIN counts.
        boolean simPresent = telephonyManager != null
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && telephonyManager.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
        return !TextUtils.isEmpty(yandexKey) && (wifiEnabled || simPresent);
    }

    /**
     * Below Android 6 permissions are granted at install, so the result is true. From Android 6
     * on, both fine and coarse location must be granted.
     */
    protected boolean hasLocationPermission() {
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!granted) {
            granted = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    protected boolean isLocationTimeExpired(){
            Calendar cacheExpiry = getCacheExpiry();
            Calendar now = Calendar.getInstance();
            return now.compareTo(cacheExpiry) <= 0;
    }

    /**
     * Creates the client and manager only if they are missing, but always rebuilds the listener
     * and callback, then requests updates from both sources.
     */
    private void restartLocationUpdates() {

        if (fusedClient == null) {
            initFusedClient();
        }

        if (locationManager == null) {
            initLocationManager();
        }
        initLocationListener();
        initLocationCallback();
        requestDeviceUpdates();
        requestGoogleUpdates();
    }

    /**
     * The locator runs on the io scheduler and its results arrive on the main thread. The
     * disposable is kept so that the first valid fix, onPause or onDestroy can stop it.
     */
    private void subscribeYandex() {
        this.yandexDisposable = YandexLocator.locate()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onYandexLocation,
                        LocationActivity.this::onYandexError);
    }

    /**
     * A minimum time of 0 and a minimum distance of 0 request every update the provider produces;
     * the listener stops them itself after the first fix.
     */
    private void requestDeviceUpdates(){
        if(locationManager != null && locationListenerRef != null){
            LocationListener listener = locationListenerRef.get();
            if(listener != null) {
                locationManager.requestLocationUpdates(getLocationProvider(), 0L, 0.0f, listener);
            }else{
                restartLocationUpdates();
            }
        }
    }
    /**
     * A callback marked cleared by onPause or onDestroy is never reused; the chain is rebuilt
     * instead.
     */
    private void requestGoogleUpdates(){
        if(fusedClient != null) {
            LocationCallbackWrapper callback = locationCallbackRef.get();
            if(callback != null && !callback.isCleared()) {
                fusedClient.requestLocationUpdates(locationRequest, callback, null);
            }else{
                restartLocationUpdates();
            }
        }
    }
    /**
     * Order of precedence: the Google source, then the device source, then Yandex alone when it is
     * allowed and reachable, and otherwise combined mode. Example: with Google and device off and
     * Yandex allowed but no Wi-Fi or SIM, device and Google updates start but Yandex does not.
     */
    private void requestLocation() throws SecurityException {
        if (isGoogleLocationAllowed()) {
            requestGoogleUpdates();
        }else if (isDeviceLocationAllowed()) {
            requestDeviceUpdates();
        }else {
            if(isYandexAllowed() && isLocationServicesAvailable()){
                subscribeYandex();
            }else if (shouldUseYandex2()) {
                requestDeviceUpdates();
                requestGoogleUpdates();
                if (isLocationServicesAvailable() && !LocationProvider.getInstance().isGpsUsed()) {
                    subscribeYandex();
                }
            }
        }
    }

    /**
     * Overwrites timeoutDisposable. The handler runs on the main thread 2000 ms later.
     */
    private void scheduleGoogleFallback(Location yandexLocation) {
        timeoutDisposable = io.reactivex.Completable.timer(2000, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    onGoogleFallback(yandexLocation);
                }, this::onGoogleFallbackError);
    }

    /**
     * The consumer goes into fallbackCallback, which every source path delivers to. Permission is
     * asked first, and the settings check runs only if it is granted.
     */
    protected void requestYandexLocation(LocationConsumer callback, boolean enableGoogleMaps) {
        locationReceived = false;
        fallbackCallback = callback;

        io.reactivex.disposables.Disposable disposable = requestLocationPermissions()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(permission -> onSettingsResult(enableGoogleMaps, permission), LocationActivity::logError3);
        // Adding the subscription to the composite lets onDestroy cancel a permission request that
        // is still pending.
        compositeDisposable.add(disposable);
    }

    /** Keeps LocationProvider's fix up to date while the screen shows, once the permission is given. */
    protected void startLocationTracking() {
        if (hasLocationPermission()) {
            LocationProvider.getInstance().startUpdates();
        }
    }

    /**
     * Unlike startLocationTracking, this needs no permission check.
     */
    protected void stopLocationTracking() {
        LocationProvider.getInstance().stopUpdates();
    }

    /** One fix for the callback, from Yandex's locator when that source is set, else from Google's. */
    protected void requestLocation(LocationConsumer callback, boolean enableGoogleMaps) {
        if (LocationProvider.getInstance().isYandexSourceEnabled()) {
            requestYandexLocation(callback, enableGoogleMaps);
        } else {
            requestGoogleLocation(callback, enableGoogleMaps);
        }
    }

    /**
     * The dialog is allowed only if the caller asks for it and LocationProvider enables settings
     * resolution. For example, true and false gives false, so a settings failure then ends without
     * a callback.
     */
    protected void requestGoogleLocation(LocationConsumer callback, boolean enableGoogleMaps) {
        locationReceived = false;
        pendingCallback = callback;
        enableGoogleMaps = enableGoogleMaps && LocationProvider.getInstance().isSettingsResolutionEnabled();
        checkLocationSettings2(enableGoogleMaps);
    }

    /**
     * Uses a freshly obtained LocationManager rather than the field, so it works even when
     * initLocationManager left the field null.
     */
    protected boolean isProviderEnabled2() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(getLocationProvider());
    }

    /**
     * Empty hook, called just before the settings dialog opens.
     */
    protected void onSettingsRequired() {

    }

    /**
     * Returns false whenever the field is null, which makes getLocationProvider pick GPS.
     */
    public boolean isNetworkProviderEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Uses the same interval, fastest interval and priority as initFusedClient: 1000 ms, 500 ms
     * and priority based on the GPS preference.
     */
    protected LocationRequest createLocationRequest() {
        return LocationRequest.create().setInterval(1 * 1000)
                .setFastestInterval(500)
                .setPriority(getLocationPriority());
    }

    /**
     * If the user cancels the settings dialog, the result is not RESULT_OK and the request ends
     * without a callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4240 && resultCode == RESULT_OK) {
            requestLocation();
        }
    }

    /**
     * The order matters: the manager and fused client must exist before the listener and callback,
     * because each init method checks for them. compositeDisposable is created here, so
     * requestYandexLocation only works after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLocationManager();
        initFusedClient();
        initLocationCallback();
        initLocationListener();
        compositeDisposable = new io.reactivex.disposables.CompositeDisposable();
    }

    /**
     * Each source and timer is stopped, and the references are dropped, before super.onDestroy.
     */
    @Override
    protected void onDestroy() {

        if (fusedClient != null) {
            LocationCallbackWrapper callback = locationCallbackRef.get();
            if(callback != null) {
                fusedClient.removeLocationUpdates(callback);
                callback.clear();
            }
            fusedClient = null;
        }

        if (timeoutDisposable != null) {
            timeoutDisposable.dispose();
            timeoutDisposable = null;
        }

        if (yandexDisposable != null) {
            yandexDisposable.dispose();
            yandexDisposable = null;
        }

        if (locationCallbackRef != null) {
            locationCallbackRef.clear();
        }
        locationCallbackRef = null;

        // Dropping both consumers means no fix can reach a destroyed screen.
        pendingCallback = null;
        fallbackCallback = null;

        if (locationManager != null) {
            LocationListener listener = locationListenerRef.get();
            if(listener != null) {
                locationManager.removeUpdates(listener);
            }
            locationManager = null;
        }

        if (locationListenerRef != null) {
            locationListenerRef.clear();
        }
        locationListenerRef = null;

        // clear disposes any permission request that is still pending.
        compositeDisposable.clear();

        super.onDestroy();
    }

    /**
     * Updates and the Yandex subscription stop while the screen is hidden. The fallback timer
     * keeps running.
     */
    @Override
    protected void onPause() {
        if (locationManager != null) {
            LocationListener listener = locationListenerRef.get();
            if(listener != null) {
                locationManager.removeUpdates(listener);
            }
        }
        if (fusedClient != null) {
            LocationCallbackWrapper callback = locationCallbackRef.get();
            if(callback != null) {
                fusedClient.removeLocationUpdates(callback);
                // Marking the wrapper cleared forces requestGoogleUpdates to rebuild it on the
                // next request rather than reuse it.
                callback.clear();
            }
        }

        if (yandexDisposable != null && !yandexDisposable.isDisposed()) {
            yandexDisposable.dispose();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A location is requested only when permission is granted, none is stored yet and
        // requests are not suppressed.
        if (hasLocationPermission() && LocationProvider.getInstance().getLocation() == null && !StateManager.getInstance().isLocationRequestSuppressed()) {
            // The consumer stored before the pause is still set, so a fix arriving now is
            // delivered to it.
            requestLocation();
        }
    }
}
