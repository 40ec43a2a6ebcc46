/*
 * Keeps a working copy of a placed order: fillFrom copies its addresses, requirements and start
 * time, and the setters carry the rest, such as options, payment, price and comment. The on/off
 * flags live in one EnumSet that the paired setters switch through a single helper, and Result
 * carries the server's answer to the changed order. The address and requirement lists are copied,
 * so edits here leave the Order's own lists alone.
 */
package ordermodels;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import addresses.Address;
import addresses.RideStatus;
import app.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A placed order taken up again, to change it or to rate it: a copy of its route, options and
 * payment that the client edits before it is sent back.
 */
public class OrderReview {
    /** The flags of the order that the copy carries. */
    public enum Option {
        PRE_ORDER, PAY_BY_CARD, CORPORATE, FAMILY, EDITABLE
    }

    /** The server's answer to the changed order: code 0, or an error with its message. */
    public static class Result {
        public int code;
        public String message;
        /**
         * Read apart from code: isSuccess says nothing about whether a new order may be created.
         */
        public boolean canCreateOrder;

        public Result(int code, String message, boolean canCreateOrder) {
            this.code = code;
            this.message = message;
            this.canCreateOrder = canCreateOrder;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }

    private final long orderId;
    /**
     * Starts empty and fillFrom always puts a list here, so getCount and getAddressPoints can
     * iterate without a null check.
     */
    private List<Address> addresses = new ArrayList<>();
    private List<Long> options = new ArrayList<>();
    /**
     * Holds only the flags that are on; an EnumSet keeps them in declaration order, and
     * getSelection hands out this same set.
     */
    private final Set<Option> selection = EnumSet.noneOf(Option.class);
    private List<FeedbackChoice> feedbackChoices;
    private List<Requirement> requirements;
    private Integer crewGroupId;
    private String comment;
    private double price;
    private String paymentType;
    private Date orderTime;
    private TimeZoneInfo timeZone;
    private String carNumber;
    private int status;

    public OrderReview(long orderId) {
        this.orderId = orderId;
    }

    /** Takes the order's addresses, requirements and pickup time. */
    public void fillFrom(Order order) {
        // A null source gives an empty list, whereas requirements below stay null; both are fresh
        // lists, so editing them does not touch the Order.
        addresses = order.getAddresses() != null ? new ArrayList<>(order.getAddresses()) : new ArrayList<>();
        requirements = order.getRequirements() != null ? new ArrayList<>(order.getRequirements()) : null;
        // The start time is taken as epoch milliseconds; 0 or a negative value leaves no time, so
        // 0 gives null rather than the epoch itself.
        orderTime = order.getStartTime() > 0 ? new Date(order.getStartTime()) : null;
    }

    public long getOrderId() {
        return orderId;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /** The addresses as route points, for a fare estimate of the changed order. */
    public List<RideStatus> getAddressPoints() {
        // A new list with a new RideStatus per address on each call, in route order, so the caller
        // may change it freely.
        List<RideStatus> points = new ArrayList<>();
        for (Address address : addresses) {
            points.add(new RideStatus(address));
        }
        return points;
    }

    /** The number of addresses. */
    public int getCount() {
        return addresses.size();
    }

    public List<Long> getOptions() {
        return options;
    }

    public void setOptions(List<Long> options) {
        // Replaces the list reference itself, so later changes to the caller's list show here, and
        // null is accepted.
        this.options = options;
    }

    /** The flags that are on. */
    public Set<Option> getSelection() {
        // Live set: adding or removing through it changes what isPreOrder and isPayByCard report.
        return selection;
    }

    /**
     * Adding a flag that is already on, or removing one that is absent, changes nothing, so each
     * setter can be called repeatedly with the same value.
     */
    private void set(Option option, boolean on) {
        if (on) {
            selection.add(option);
        } else {
            selection.remove(option);
        }
    }

    public boolean isPreOrder() {
        return selection.contains(Option.PRE_ORDER);
    }

    public void setPreOrder(boolean preOrder) {
        set(Option.PRE_ORDER, preOrder);
    }

    public boolean isPayByCard() {
        return selection.contains(Option.PAY_BY_CARD);
    }

    public void setPayByCard(boolean payByCard) {
        set(Option.PAY_BY_CARD, payByCard);
    }

    public void setCorporate(boolean corporate) {
        set(Option.CORPORATE, corporate);
    }

    public void setFamily(boolean family) {
        set(Option.FAMILY, family);
    }

    public void setEditable(boolean editable) {
        set(Option.EDITABLE, editable);
    }

    public boolean isCashless() {
        // Calling equals on the constant means a null paymentType reads as not cashless instead of
        // throwing.
        return PaymentOptions.CASHLESS.equals(paymentType);
    }

    public List<FeedbackChoice> getFeedbackChoices() {
        return feedbackChoices;
    }

    public void setFeedbackChoices(List<FeedbackChoice> feedbackChoices) {
        this.feedbackChoices = feedbackChoices;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public Integer getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
