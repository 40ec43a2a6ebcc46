package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.payment.PaymentManager;
import clients.ClientInfoProvider;
import helpers.UrlOpener;
import logging.AppLogger;
import ordering.OrderManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * A list of the client's ways to pay, built again from the current state by rebuildOptions. It
 * knows whether payments may change now and whether a card may be added.
 */
public abstract class BaseListView extends FrameLayout {

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Discards the rows and builds them again from the current state. */
    public abstract void rebuildOptions();

    /** The client whose ways to pay are listed: the current client. */
    protected ClientInfo getSelectedClientInfo() {
        return ClientInfoProvider.getInstance().getCurrentClient();
    }

    /**
     * The order's payment is locked, so its way to pay may not change. Online payments (Google
     * Pay) are also locked while the company blocks cashless payment.
     */
    protected boolean isPaymentLocked(boolean online) {
        return OrderManager.getInstance().isPaymentLocked()
                || online && PaymentManager.getInstance().isPaymentBlocked();
    }

    /** The client pays by card here and payments are not locked. */
    protected boolean isAddCardAllowed() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        return paymentManager.isCardCheckRequired() && paymentManager.isCardPaymentEnabled()
                && !isPaymentLocked(false);
    }

    /** Opens the bank's app (or its page) at the card binding's authorisation link. */
    protected void openSberbankOnline(String authorizationPath) {
        if (authorizationPath != null && !authorizationPath.isEmpty()) {
            UrlOpener.open(getContext(), authorizationPath, AppLogger.getInstance());
        }
    }

    protected void showToast(int messageRes) {
        Toast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
    }

    /** The view's rows changed: the container around it measures it again. */
    protected void notifyLayoutChanged(View view) {
        ViewParent parent = view.getParent();

        if (parent != null) {
            parent.requestLayout();
        }
    }
}
