/*
 * Adds ordering helpers on top of the location layer. These cover an order-session id, starting
 * Google Pay for the estimated cost, choosing the bundles or orders tab, and restarting the app,
 * optionally with a departure address. Cost values come from OrderManager's preliminary info.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.gson.JsonElement;

import java.util.UUID;

import app.payment.PaymentManager;
import gpay.GatewayConfig;

import ordering.OrderManager;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import special_transport.JaldaToProvider;

import currentorders.CurrentOrdersTab;

public class OrderActivity extends LocationActivity {

    public interface Action {
        void run();
    }

    /**
     * The baseline that getCostDifference compares the current estimate against.
     */
    protected double startCost;
    /** The id of the client's current attempt to order, null between attempts. */
    protected String orderSession;

    /**
     * Returns a new random UUID on each call without storing it; the caller assigns orderSession.
     */
    protected String createOrderSession() {
        return UUID.randomUUID().toString();
    }

    protected void clearSession() {
        orderSession = null;
    }

    /** Reads whether Google Pay can pay here now. */
    protected void initGooglePay() {
        PaymentManager.getInstance().refreshGooglePayAvailability();
    }

    /** Opens the Google Pay sheet for the order's estimated cost; the result comes with GOOGLE_PAY_REQUEST_CODE. */
    protected void startGooglePay() {
        // Nothing happens if there is no gateway config or the request cannot be built.
        // AutoResolveHelper delivers the outcome to onActivityResult with GOOGLE_PAY_REQUEST_CODE.
        GatewayConfig gatewayConfig = PaymentManager.getInstance().getGatewayConfig();
        if (gatewayConfig != null) {
            JsonElement request = gatewayConfig.buildPaymentRequest(getPreliminaryCost());
            if (request != null) {
                AutoResolveHelper.resolveTask(PaymentManager.getInstance().getPaymentsClient()
                        .loadPaymentData(PaymentDataRequest.fromJson(request.toString())), this, GOOGLE_PAY_REQUEST_CODE);
            }
        }
    }

    @Override
    protected Intent createFavoriteIntent(long favoriteId) {
        Intent activeIntent = new Intent(this, InitialActivity.class);
        activeIntent.setAction(Intent.ACTION_VIEW);
        activeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activeIntent.putExtra("FAVORITE_ID", favoriteId);
        return activeIntent;
    }

    /**
     * Restarts the launcher task and ends the process. If there is no package manager or launch
     * intent, nothing happens.
     */
    @Override
    protected void restartApp() {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
            if (mStartActivity != null) {
                final Intent intent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
                this.startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        }
    }

    /**
     * Returns 0 when there is no preliminary info, so getCostDifference then equals the absolute
     * value of startCost.
     */
    protected double getPreliminaryCost(){
        OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (preliminaryInfo != null)
           return preliminaryInfo.getCostInfo().getCost();
        return 0;
    }

    /** Whether this screen shows bundles at all; a screen that never does overrides it. */
    protected boolean canShowBundles() {
        return true;
    }

    /**
     * Example: with two bundles but canShowBundles returning false, the result is ORDERS. With
     * zero bundles it is always ORDERS.
     */
    protected CurrentOrdersTab getOrderMode() {
        if (JaldaToProvider.getInstance().getOrderBundlesCount() > 0 && canShowBundles()) {
            return CurrentOrdersTab.BUNDLES;
        }
        return CurrentOrdersTab.ORDERS;
    }

    /**
     * The difference has no sign. For example, a start cost of 300 and a current cost of 250 give
     * 50, the same as 250 to 300.
     */
    protected double getCostDifference() {
        return Math.abs(getPreliminaryCost() - startCost);
    }

    /**
     * Перезагружает приложение устанавливая адрес подачи.
     *
     * @param departureString адрес подачи в строковом формате
     */
    protected void restartWithDepartureAddress(String departureString) {
        PackageManager pm = getPackageManager();
        if (pm != null) {
            Intent mStartActivity = pm.getLaunchIntentForPackage(getPackageName());
            if (mStartActivity != null) {
                Intent intent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
                // A null or empty string adds no extra, so the restart is then the same as
                // restartApp.
                if (!TextUtils.isEmpty(departureString)) {
                    intent.putExtra("DEPARTURE_STRING", departureString);
                }
                this.startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
