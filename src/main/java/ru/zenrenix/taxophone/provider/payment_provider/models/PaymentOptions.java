package ru.zenrenix.taxophone.provider.payment_provider.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * How the client pays for the order being made: the payment type ("cash", "card", "gPay",
 * "cashless", "account", "qr"), the card, and whether bonuses are used.
 */
public class PaymentOptions {
    public static final String CASH = "cash";
    public static final String CARD = "card";
    public static final String GOOGLE_PAY = "gPay";
    public static final String CASHLESS = "cashless";
    /** Cashless, from the client's own balance. */
    public static final String ACCOUNT = "account";
    /** Paid to the driver by scanning a QR code. */
    public static final String QR = "qr";
    /** Paid to the driver with the card terminal in the car. */
    public static final String TERMINAL = "terminal";
    /** The server's payment state while the fare is held on the card until the client confirms it. */
    public static final String HOLD = "hold";

    private String paymentType = CASH;
    private String cardId;
    /** The server's state of the order's payment: a PaymentResult status, or HOLD; null for none. */
    private String paymentState;
    /**
     * How the finished ride is paid once the client confirmed it: CASH (cash or QR, paid to the
     * driver), CARD (a card or Google Pay, paid in the app) or CASHLESS; null before.
     */
    private String committedType;
    private boolean useBonus;
    /** The bonuses put towards the fare. */
    private double bonusAmount;

    /** The fare to pay, null until the server gives it. */
    private Double amount;
    /** What the client has paid in the app so far, as the last payment gives it. */
    private double paidAmount;
    private double extraAmount;
    private double limitAmount;
    private double maxAmount = Double.MAX_VALUE;
    private double plusAmount;
    private double minusAmount;
    private double pausedAmount;
    private double discountAmount;
    /** "plus", "minus" or "paused": the part a correction puts the difference in; null for none. */
    private String correction;
    private boolean partial;
    private boolean autoPay;
    private boolean testPayment;
    private final Map<Integer, Double> crewLimits = new HashMap<>();
    private final Map<Integer, Boolean> crewTips = new HashMap<>();
    private GpayTransaction gpayTransaction;
    /** The Google Pay token and the card it stands for, once the client has paid with it. */
    private String googlePayToken;
    private String cardDescription;
    private GpayCardInfo gpayCardInfo;
    private PaymentMethod paymentMethod;
    private PriceInfo priceInfo;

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

    /** The chosen type and card as one id, e.g. "card:123" or "cash"; null with no type. */
    public String getSelectionId() {
        if (paymentType == null) {
            return null;
        }
        return cardId != null && isPayByCard() ? paymentType + ":" + cardId : paymentType;
    }

    public String getCommittedType() {
        return committedType;
    }

    public void commitCashSelection() {
        committedType = CASH;
    }

    public void commitCardSelection() {
        committedType = CARD;
    }

    public void commitCashlessSelection() {
        committedType = CASHLESS;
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

    public boolean isCashlessAccountSelected() {
        return ACCOUNT.equals(paymentType);
    }

    public boolean isQrSelected() {
        return QR.equals(paymentType);
    }

    public boolean isTerminalPayment() {
        return TERMINAL.equals(paymentType);
    }

    /** Google Pay chosen, with the token the client already gave it. */
    public boolean isSavedGpayPayment() {
        return isPayByGooglePay() && isGooglePayPaid();
    }

    /** Card payment with this card. */
    public boolean isCardSelected(String cardId) {
        return isPayByCard() && this.cardId != null && this.cardId.equals(cardId);
    }

    /**
     * Takes what the server says of the placed order; a null method keeps the current type, and so
     * does the way to pay the client confirmed on the finish screen (committedType).
     */
    public void updateFrom(String paymentMethod, String cardId, String paymentState) {
        if (paymentMethod != null && committedType == null) {
            this.paymentType = paymentMethod;
        }
        if (cardId != null && committedType == null) {
            this.cardId = cardId;
        }
        this.paymentState = paymentState;
    }

    public boolean isPaymentSucceeded() {
        return PaymentResult.SUCCESS.equals(paymentState) || PaymentResult.PAID.equals(paymentState);
    }

    public boolean isPaymentFailed() {
        return PaymentResult.FAILED.equals(paymentState);
    }

    /** The gate has the payment and settles it later. */
    public boolean isDeferredPayment() {
        return PaymentResult.PENDING.equals(paymentState);
    }

    /** The fare is held on the card and waits for the client's confirmation. */
    public boolean isHoldConfirmPending() {
        return HOLD.equals(paymentState);
    }

    public Double getAmount() {
        return amount;
    }

    public void setServerAmount(double amount) {
        this.amount = amount;
    }

    /** Takes the finished order's cost, discount and bonus part from the server. */
    public void updateAmounts(double cost, double discount, double bonus) {
        amount = cost;
        discountAmount = discount;
        bonusAmount = bonus;
    }

    /** The fare the client pays: the cost less the discount. */
    public double getTotalCost() {
        return getDiscountedAmount(discountAmount);
    }

    /** The fare is split: bonuses pay part of it and another way the rest. */
    public boolean isSplitPayment() {
        return bonusAmount > 0 && bonusAmount < getTotalCost();
    }

    /** The part of the fare bonuses leave to the chosen way of paying. */
    private double getRestAmount() {
        return Math.max(getTotalCost() - bonusAmount, 0.0);
    }

    /** The part paid from the client's or its company's account. */
    public double getAccountAmount() {
        return isCashlessAccountSelected() || isCashless() ? getRestAmount() : 0.0;
    }

    /** The part paid in the app: by card, Google Pay or QR. */
    public double getCashlessAmount() {
        return isPayByCard() || isPayByGooglePay() || isQrSelected() ? getRestAmount() : 0.0;
    }

    /** What is still to pay in the app: the part paid there, less what is paid already. */
    public double getAmountDue() {
        return Math.max(getCashlessAmount() - paidAmount, 0.0);
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    /** Part of the fare is paid in the app already. */
    public boolean isPaidOnline() {
        return paidAmount > 0;
    }

    public double getExtraAmount() {
        return extraAmount;
    }

    public double getLimitAmount() {
        return limitAmount;
    }

    public void setLimitAmount(double limitAmount) {
        this.limitAmount = limitAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public double getPlusAmount() {
        return plusAmount;
    }

    public void setPlusAmount(double plusAmount) {
        this.plusAmount = plusAmount;
    }

    public double getMinusAmount() {
        return minusAmount;
    }

    public void setMinusAmount(double minusAmount) {
        this.minusAmount = minusAmount;
    }

    public double getPausedAmount() {
        return pausedAmount;
    }

    public void setPausedAmount(double pausedAmount) {
        this.pausedAmount = pausedAmount;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(double discountAmount) {
        this.discountAmount = discountAmount;
    }

    /** The amount to pay less the discount, never below 0. */
    public double getDiscountedAmount(double discount) {
        return Math.max((amount != null ? amount : 0.0) - discount, 0.0);
    }

    /** As getDiscountedAmount, with the commission added after the discount. */
    public double getDiscountedAmount(double discount, double commission) {
        return getDiscountedAmount(discount) + commission;
    }

    public double getCrewLimit(int crewTypeId) {
        Double limit = crewLimits.get(crewTypeId);
        return limit != null ? limit : -1.0;
    }

    public void setCrewLimit(double limit, int crewTypeId) {
        crewLimits.put(crewTypeId, limit);
    }

    public void setCrewTipsEnabled(boolean enabled, int crewTypeId) {
        crewTips.put(crewTypeId, enabled);
    }

    /** A crew type's limit is reached when one is set and the amount is at or over it. */
    public boolean isCrewLimitReached(int crewTypeId) {
        Double limit = crewLimits.get(crewTypeId);
        return limit != null && amount != null && amount >= limit;
    }

    public boolean isGpaySelected() {
        return isPayByGooglePay();
    }

    public boolean isOnlinePaySelected() {
        return isCashless();
    }

    public boolean isCardPayment() {
        return isPayByCard();
    }

    /** The fare may be paid by card alone. */
    public boolean isCardOnly() {
        return priceInfo != null && priceInfo.allows(CARD) && !priceInfo.allows(CASH);
    }

    /** Paid outside the app's own card gate (Google Pay or cashless). */
    public boolean isExternalPayment() {
        return isPayByGooglePay() || isCashless();
    }

    public boolean isGpayAllowed() {
        return priceInfo == null || priceInfo.allows(GOOGLE_PAY);
    }

    public boolean isClientPaymentAvailable() {
        return priceInfo == null || priceInfo.allows(CASHLESS);
    }

    /** The fare may be paid in the app: by card or Google Pay. */
    public boolean isOnlinePaymentEnabled() {
        return !isCardDisabled() || isGpayAllowed();
    }

    /** The payment types the fare may be paid with; all four while the price info is not known. */
    public List<String> getOptions() {
        List<String> options = new ArrayList<>();
        for (String type : new String[]{CASH, CARD, GOOGLE_PAY, CASHLESS}) {
            if (priceInfo == null || priceInfo.allows(type)) options.add(type);
        }
        return options;
    }

    public boolean isCardDisabled() {
        return priceInfo != null && !priceInfo.allows(CARD);
    }

    public void selectCard(String cardId) {
        paymentType = CARD;
        this.cardId = cardId;
    }

    public void selectOrderCard(String cardId) {
        selectCard(cardId);
    }

    public void selectCardPayment() {
        paymentType = CARD;
    }

    public void selectDefaultPayment() {
        paymentType = CASH;
        cardId = null;
    }

    /** Card payment is chosen, but no card. */
    public boolean needsCardReset() {
        return isPayByCard() && cardId == null;
    }

    public void setGooglePayToken(String googlePayToken) {
        this.googlePayToken = googlePayToken;
    }

    public boolean isGooglePayPaid() {
        return googlePayToken != null && !googlePayToken.isEmpty();
    }

    public void setCardDescription(String cardDescription) {
        this.cardDescription = cardDescription;
    }

    public GpayCardInfo getGpayCardInfo() {
        return gpayCardInfo;
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        this.gpayCardInfo = gpayCardInfo;
    }

    public GpayTransaction getGpayTransaction() {
        return gpayTransaction;
    }

    public void setGpayTransaction(GpayTransaction gpayTransaction) {
        this.gpayTransaction = gpayTransaction;
    }

    public boolean isCorrection() {
        return correction != null;
    }

    public boolean isPartial() {
        return partial;
    }

    public boolean isPausedCorrection() {
        return "paused".equals(correction);
    }

    public boolean isMinusCorrection() {
        return "minus".equals(correction);
    }

    public boolean isPlusCorrection() {
        return "plus".equals(correction);
    }

    /** The amount is checked against the limit when one is set. */
    public boolean isAmountCheckEnabled() {
        return limitAmount > 0;
    }

    public boolean isTestPayment() {
        return testPayment;
    }

    /** The fare is known and a way to pay it is chosen. */
    public boolean isReady() {
        return amount != null && (!isPayByCard() || cardId != null);
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPriceInfo(PriceInfo priceInfo) {
        this.priceInfo = priceInfo;
        amount = priceInfo.getAmount();
    }

    public boolean supportsPriceInfo(PriceInfo info) {
        return info.allows(paymentType);
    }

    public void setAutoPay(boolean autoPay) {
        this.autoPay = autoPay;
    }

    public boolean isAutoPay() {
        return autoPay;
    }

    public void resetTips() {
        limitAmount = 0;
        crewTips.clear();
    }

    public void resetAmounts() {
        amount = null;
        extraAmount = plusAmount = minusAmount = pausedAmount = discountAmount = 0;
    }

    public void resetCardSession() {
        gpayTransaction = null;
        gpayCardInfo = null;
        googlePayToken = null;
        cardDescription = null;
        paymentMethod = null;
    }

    /** The client's saved cards were reset: a chosen card no longer stands. */
    public void resetClient(int clientId) {
        cardId = null;
    }

    public void resetState() {
        resetAmounts();
        resetTips();
        resetCardSession();
        correction = null;
        partial = false;
        paidAmount = 0;
    }

    public void clearPayment() {
        selectDefaultPayment();
        resetCardSession();
        committedType = null;
    }

    public void clear() {
        resetState();
        clearPayment();
        priceInfo = null;
        crewLimits.clear();
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public void setBonusAmount(double bonusAmount) {
        this.bonusAmount = bonusAmount;
    }

    public void setUseBonuses(boolean useBonus) {
        setUseBonus(useBonus);
    }

    /** A way to pay is chosen: not card payment without its card. */
    public boolean isPaymentSelected() {
        return paymentType != null && !needsCardReset();
    }

    public void selectCash() {
        selectDefaultPayment();
    }

    public void selectCashless() {
        paymentType = CASHLESS;
    }

    public void selectQr() {
        paymentType = QR;
    }

    public void selectGooglePay() {
        paymentType = GOOGLE_PAY;
    }

    /** The card Google Pay paid with, as its payment data describes it. */
    public static class GpayCardInfo {
        public String cardNetwork;
        public String cardDetails;
    }
}
