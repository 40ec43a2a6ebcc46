package ru.zenrenix.taxophone.provider.order_provider.internal;

import ordering.OrderManager;
import ordermodels.ActiveOrder;
import ordermodels.Order;

/**
 * Whether the draft's crew goes back onto the current order: once per draft (OrderManager makes a
 * new checker with each draft), when the draft holds a crew and the order still waits for one.
 */
public class CrewRestoreChecker {
    private boolean checked;

    public synchronized Boolean check() {
        if (checked) return false;
        checked = true;
        OrderManager manager = OrderManager.getInstance();
        Order order = manager.getOrder();
        ActiveOrder draft = manager.getActiveOrderInfo();
        return order != null && draft != null && draft.getCrew() != null && Order.getWaitingStates().contains(order.getState());
    }
}
