/*
 * Holds one order for the order cache with the company id and office phone it was built with.
 * Description and pickup are read through from the wrapped Order on each call, while whoever
 * caches the order sets the load status and cache key afterwards.
 */
package ordermodels;

import loading.OrderLoadState.LoadStatus;

/** An order as the order cache keeps it: its company, status line, pickup and load status. */
public class OrderModel {
    private final Order order;
    private final int companyId;
    private final String officePhone;
    private LoadStatus status;
    private String cacheKey;

    public OrderModel(Order order, int companyId, String officePhone) {
        this.order = order;
        this.companyId = companyId;
        this.officePhone = officePhone;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getOfficePhone() {
        return officePhone;
    }

    public String getDescription() {
        return order.getStatusTitle();
    }

    public OrderAddress getAddress() {
        // Null when the order has no departure; otherwise a new wrapper is made on every call.
        return order.getDeparture() != null ? new OrderAddress(order.getDeparture()) : null;
    }

    public void setStatus(LoadStatus status) {
        this.status = status;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
