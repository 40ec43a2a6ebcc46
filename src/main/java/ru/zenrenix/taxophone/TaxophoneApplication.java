package ru.zenrenix.taxophone;

import android.app.Application;

import java.io.IOException;

import component.AppComponent;
import component.DaggerAppComponent;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;
    private AppComponent appComponent;

    public static TaxophoneApplication instance() {
        return instance;
    }

    public static TaxophoneApplication getApplication() {
        return instance;
    }

    public AppComponent appComponent() {
        return appComponent;
    }

    public AppComponent getComponent() {
        return appComponent;
    }

    public void setAppComponent(AppComponent appComponent) {
        this.appComponent = appComponent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appComponent = DaggerAppComponent.create();
        RxJavaPlugins.setErrorHandler(TaxophoneApplication::onUndeliverableError);
    }

    /**
     * A load cut off by a screen change (its subscriber disposed mid-call, the call interrupted)
     * fails with nobody left to hear it: that is dropped. Any other error goes on to the thread's
     * handler, as it does without this one.
     */
    private static void onUndeliverableError(Throwable error) {
        if (error instanceof UndeliverableException && error.getCause() instanceof IOException) return;
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
