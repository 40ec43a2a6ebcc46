/*
 * Holds a half-finished order that Gson restores from JSON whose keys match the SerializedName
 * annotations; the class has no setters, so its values come only from deserialization. The step
 * string records which menu step was reached, and the is...Step methods test it against the STEP_
 * constants. paymentType is tested against PaymentOptions' CASH and CARD and the local BONUSES
 * key.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import addresses.RideStatus;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * An order the client was putting together when the app stopped: the company it was for, the
 * menu step it had reached, and what was filled in up to there. OrderManager keeps it.
 */
public class OrderState {
    /**
     * These are values of the step key; an unknown or missing step makes every is...Step method
     * false.
     */
    public static final String STEP_REQUIREMENTS = "requirements";
    public static final String STEP_PRE_ORDER = "pre_order";
    public static final String STEP_PAYMENT = "payment";
    public static final String STEP_COMMENT = "comment";
    public static final String STEP_PHONE = "phone";
    public static final String STEP_SERVICES = "services";
    /**
     * Unlike the STEP_ values, this is a payment_type value; isBonusPayment compares paymentType
     * with it.
     */
    public static final String BONUSES = "bonuses";

    @SerializedName("company_id")
    private String companyId;
    @SerializedName("step")
    private String step;
    /**
     * This is an int, so a crew_type_id missing from the JSON leaves it 0, which isEmpty reads as
     * no crew type chosen.
     */
    @SerializedName("crew_type_id")
    private int crewTypeId;
    @SerializedName("points")
    private List<RideStatus> points;
    @SerializedName("services")
    private List<Long> services;
    @SerializedName("phone")
    private String phones;
    @SerializedName("comment")
    private String comments;
    @SerializedName("requirements")
    private List<Requirement> requirements;
    /**
     * A missing pre_order_time leaves this null, which makes isPreOrder false.
     */
    @SerializedName("pre_order_time")
    private Date preOrderTime;
    @SerializedName("payment_type")
    private String paymentType;
    @SerializedName("card_id")
    private String cardId;

    /** Nothing was filled in: no points and no crew type. */
    public boolean isEmpty() {
        // Both must be absent: a state with two points but crew type 0, or crew type 3 with an
        // empty points list, is not empty.
        return (points == null || points.isEmpty()) && crewTypeId == 0;
    }

    public String getCompanyId() {
        return companyId;
    }

    public boolean isRequirementsStep() {
        return STEP_REQUIREMENTS.equals(step);
    }

    public boolean isPreOrderStep() {
        return STEP_PRE_ORDER.equals(step);
    }

    public boolean isPaymentStep() {
        return STEP_PAYMENT.equals(step);
    }

    public boolean isCommentStep() {
        return STEP_COMMENT.equals(step);
    }

    public boolean isPhoneStep() {
        return STEP_PHONE.equals(step);
    }

    public boolean isServicesStep() {
        return STEP_SERVICES.equals(step);
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public List<RideStatus> getPoints() {
        return points;
    }

    public List<Long> getServices() {
        return services;
    }

    public String getPhones() {
        return phones;
    }

    public String getComments() {
        return comments;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Date getPreOrderTime() {
        return preOrderTime;
    }

    public boolean isPreOrder() {
        return preOrderTime != null;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public boolean isCashPayment() {
        return PaymentOptions.CASH.equals(paymentType);
    }

    public boolean isBonusPayment() {
        return BONUSES.equals(paymentType);
    }

    public boolean isCardPayment() {
        return PaymentOptions.CARD.equals(paymentType);
    }

    public String getCardId() {
        return cardId;
    }
}
