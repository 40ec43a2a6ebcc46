// Stand-in for Google Pay's (Play services Wallet) AutoResolveHelper: when the payment task ends it
// returns to the activity's onActivityResult with the request code: RESULT_OK and the payment data,
// RESULT_CANCELED when the sheet was cancelled (the stand-in's answer), else RESULT_ERROR.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

public final class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            Intent data = new Intent();
            int resultCode;
            if (done.isSuccessful()) {
                resultCode = Activity.RESULT_OK;
                if (done.getResult() instanceof PaymentData) {
                    data.putExtra(PaymentData.EXTRA, ((PaymentData) done.getResult()).toJson());
                }
            } else if (done.getException() instanceof ApiException
                    && ((ApiException) done.getException()).getStatusCode() == CommonStatusCodes.CANCELED) {
                resultCode = Activity.RESULT_CANCELED;
            } else {
                resultCode = RESULT_ERROR;
            }
            try {
                // what the payment sheet does when it closes; onActivityResult is protected
                Method onResult = Activity.class.getDeclaredMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
