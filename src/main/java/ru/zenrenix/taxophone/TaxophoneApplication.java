package ru.zenrenix.taxophone;

import android.app.Application;

import component.AppComponent;
import component.DaggerAppComponent;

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
    }
}
