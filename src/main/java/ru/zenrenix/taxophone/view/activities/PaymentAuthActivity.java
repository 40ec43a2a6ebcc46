package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.cardinput.GestureHandler;
import app.payment.PaymentManager;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The gate's page where the bank confirms a payment (3-D Secure): the page PaymentManager holds as
 * the confirmation path. When the page leads back to the app the screen closes with RESULT_OK;
 * the caller also closes it itself (finishActivity) once the payment's status settles.
 */
public class PaymentAuthActivity extends BaseActivity implements GestureHandler.Listener {

    /** The ride's payment; the result comes under request code 525. */
    public static void launchCardAuth(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 525);
    }

    /** The tips' payment; the result comes under request code 351. */
    public static void launchTipsAuth(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), 351);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GestureHandler page = new GestureHandler(this);
        page.setListener(this);
        page.setUrlString(PaymentManager.getInstance().getConfirmationPath());
        setContentView(page);
        page.onCreateContent();
    }

    @Override
    public void onAuthorizationFinished(String url) {
        setResult(RESULT_OK);
        finish();
    }
}
