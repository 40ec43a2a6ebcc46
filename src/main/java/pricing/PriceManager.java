package pricing;

import java.util.List;

import app.payment.PaymentManager;
import ordering.OrderManager;
import ordermodels.Order;
import tips.TipsItem;

/** Prices of the current order as the order screen shows them. */
public class PriceManager {
    private static final PriceManager instance = new PriceManager();

    public static PriceManager getInstance() {
        return instance;
    }

    /** What the client adds to hurry the order: the order's last tips, none before any. */
    public TipsItem getAccelerationCost() {
        Order order = OrderManager.getInstance().getOrder();
        List<TipsItem> tips = order != null ? order.getTipsList() : null;
        return tips != null && !tips.isEmpty() ? tips.get(tips.size() - 1) : new TipsItem();
    }

    public String formatPrice(Double amount) {
        return PaymentManager.getInstance().formatCost(amount != null ? amount : 0d);
    }
}
