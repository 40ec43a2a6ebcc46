package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * How the client pays for the order being made: the payment type ("cash", "card", "gPay",
 * "cashless"), the card, and whether bonuses are used.
 */
public class PaymentOptions {
    public static final String CASH = "cash";
    public static final String CARD = "card";
    public static final String GOOGLE_PAY = "gPay";
    public static final String CASHLESS = "cashless";

    private String paymentType = CASH;
    private String cardId;
    private String paymentState;
    private boolean useBonus;

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getPaymentState() {
        return paymentState;
    }

    public boolean isUseBonus() {
        return useBonus;
    }

    public void setUseBonus(boolean useBonus) {
        this.useBonus = useBonus;
    }

    public boolean isPayByCash() {
        return CASH.equals(paymentType);
    }

    public boolean isPayByCard() {
        return CARD.equals(paymentType);
    }

    public boolean isPayByGooglePay() {
        return GOOGLE_PAY.equals(paymentType);
    }

    public boolean isCashless() {
        return CASHLESS.equals(paymentType);
    }

    /** Takes what the server says of the placed order; a null method keeps the current type. */
    public void updateFrom(String paymentMethod, String cardId, String paymentState) {
        if (paymentMethod != null) {
            this.paymentType = paymentMethod;
        }
        if (cardId != null) {
            this.cardId = cardId;
        }
        this.paymentState = paymentState;
    }
}
