package ru.zenrenix.taxophone;

import android.app.Application;

public class TaxophoneApplication extends Application {
    private static TaxophoneApplication instance;

    public static TaxophoneApplication instance() {
        return instance;
    }

    public static TaxophoneApplication getApplication() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
