package ru.zenrenix.taxophone.provider.order_provider.internal;

/**
 * What the server said when it refused an order for its requirements (answer code 135): its
 * message, and whether the order may be created once the client accepts.
 */
public class RequirementsState {
    private String message;
    private boolean canCreateOrder;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean canCreateOrder() {
        return canCreateOrder;
    }

    public void setCanCreateOrder(boolean canCreateOrder) {
        this.canCreateOrder = canCreateOrder;
    }
}
