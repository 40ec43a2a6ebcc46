/*
 * Static checks read through the application context. The Supported checks ask the package manager
 * whether the hardware exists. The Ready checks ask whether it is usable right now. The calc check
 * reads a boolean resource.
 */
package flags;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * What the device offers for payments: NFC, a secure key store; and whether a finished order's
 * fare is checked before it is paid.
 */
public final class PaymentFlags {
    private PaymentFlags() {
    }

    private static Context context() {
        return TaxophoneApplication.instance();
    }

    public static boolean isNfcSupported() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isNfcReady() {
        // getDefaultAdapter gives null on a device without NFC; NFC that is present but switched
        // off gives false.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context());
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isSecureStorageSupported() {
        return context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_HARDWARE_KEYSTORE);
    }

    public static boolean isSecureStorageReady() {
        // isDeviceSecure is true only when a PIN, pattern or password lock is set.
        android.app.KeyguardManager keyguard = context().getSystemService(android.app.KeyguardManager.class);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public static boolean isCalcCheckEnabled() {
        // Read from resources, so it can differ per build or resource qualifier.
        return context().getResources().getBoolean(ru.zenrenix.taxophone.R.bool.payment_calc_check);
    }
}
