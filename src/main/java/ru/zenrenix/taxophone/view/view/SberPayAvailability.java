package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * SberPay binds a card through the bank's own app: it is available only where that app is
 * installed.
 */
public final class SberPayAvailability {
    static final String BANK_APP_PACKAGE = "ru.sberbankmobile";

    private SberPayAvailability() {
    }

    public static boolean isAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(BANK_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
