package ru.zenrenix.taxophone;

import android.app.Application;

import component.AppComponent;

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

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appComponent = new AppComponent();
    }
}
