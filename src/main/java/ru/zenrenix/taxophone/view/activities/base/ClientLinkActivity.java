/*
 * Restores the client chosen by a pushed link and checks a client id against the loaded orders.
 * restoreClientFromLink reads the "client_id" entry from the push data and resolves it to a
 * ClientInfo. When one is found, it makes that client current and then refreshes payment and
 * client state. isValidClientId parses a string id and looks for an order with that id among the
 * orders that have a positive id and a non-empty state.
 */
package ru.zenrenix.taxophone.view.activities.base;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import clients.ClientInfoProvider;
import logging.AppLogger;
import ordering.OrderManager;
import ordermodels.Order;
import app.payment.PaymentManager;
import push.AppPushSettings;

public abstract class ClientLinkActivity extends BaseActivity {
    protected void restoreClientFromLink() {
        if (AppPushSettings.getInstance().hasData() && (AppPushSettings.getInstance().getData() != null))
        {
            final String CLIENT_ID = "client_id";
            // The entry is cast to String; when the key is missing the value is null and the
            // method does nothing.
            String paramValue = (String) AppPushSettings.getInstance().getData().get(CLIENT_ID);
            if (paramValue != null && !paramValue.isEmpty()) {
                try {
                    int iClientID = Integer.parseInt(paramValue);
                    // Zero and negative ids are skipped, so "0" or "-5" leave the current client
                    // as it is.
                    if (iClientID > 0) {
                        ClientInfo clientInfo = ClientInfoProvider.getInstance().getClient(iClientID);
                        if (clientInfo != null) {
                            // The client is made current before the payment refresh, the card
                            // session reset and the provider refresh that follow.
                            ClientInfoProvider.getInstance().setCurrentClient(clientInfo);
                            PaymentManager.getInstance().refreshPaymentState();
                            PaymentManager.getInstance().resetCardSession();
                            ClientInfoProvider.getInstance().refresh();
                        }
                    }
                } catch (NumberFormatException exc) {
                    // A non-numeric value such as "abc" is only logged, and the link is then
                    // ignored.
                    AppLogger.getInstance().logException(exc);
                }
            }
        }
    }

    /**
     * Проверяет, есть ли среди заказов с непустым состоянием заказ с указанным идентификатором
     *
     * @param clientId - проверяемый идентификатор
     * @return true - если такой заказ найден</p>false - иначе
     */
    protected boolean isValidClientId(final String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return false;
        }

        // id stays -1 when parsing fails, and the check below then returns false. "0" parses to 0
        // and passes that check, but only orders with a positive id are kept, so the result is
        // still false.
        long id = -1;
        try {
            id = Long.parseLong(clientId);
        } catch (NumberFormatException exc) {
            AppLogger.getInstance().logException(exc);
        }

        if (id < 0){
            return false;
        }

        List<Order> orders = OrderManager.getInstance().getOrders();
        List<Order> validOrders = new ArrayList<>();
        for (Order tmp : orders) {
            if (tmp != null && tmp.getId() > 0 && tmp.getState() != null && !tmp.getState().isEmpty()) {
                validOrders.add(tmp);
            }
        }
        for (Order tmp : validOrders) {
            if (tmp != null && tmp.getId() == id) {
                return true;
            }
        }
        return false;
    }
}
