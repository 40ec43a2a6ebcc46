// Stand-in for Google Pay's (Play services Wallet) PaymentsClient, which Maven Central does not
// serve. Google Pay is not available here: it answers "not ready" and returns no payment data
// (the payment sheet is cancelled). Only a test's own call to setReadyToPay/setPaymentData changes
// that.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private static boolean readyToPay;
    private static PaymentData paymentData;

    PaymentsClient() {
    }

    /** For tests only. */
    public static void setReadyToPay(boolean ready) {
        readyToPay = ready;
    }

    /** For tests only: the data the next payment sheets return; null cancels them. */
    public static void setPaymentData(PaymentData data) {
        paymentData = data;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(readyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (paymentData == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(paymentData);
    }
}
