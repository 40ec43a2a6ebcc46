package ru.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The client account of the backend's getClientInfo answer.
 */
public class ClientInfo {
    public enum ClientType {
        @SerializedName("individual") INDIVIDUAL,
        /** A company's account. */
        @SerializedName("entity") ENTITY
    }

    /** A member of the client's family account. */
    public static class Employee {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    @SerializedName("client_id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("phone")
    private String phone;
    @SerializedName("client_type")
    private ClientType clientType = ClientType.INDIVIDUAL;
    @SerializedName("bonus_balance")
    private double bonusBalance;
    /** "owner" or "member" of a family account, else null. */
    @SerializedName("family_role")
    private String familyRole;
    /** A family member may pay from the owner's account. */
    @SerializedName("family_payment_allowed")
    private boolean familyPaymentAllowed;
    @SerializedName("employees")
    private List<Employee> employees;
    /** What the family members' rides are paid from: "bonus", "cash_less" or card ids. */
    @SerializedName("family_payment_items")
    private List<String> familyPaymentItems;
    /** The owner is told when a member orders a ride, and when one finishes. */
    @SerializedName("family_order_create_push")
    private boolean familyOrderCreatePush;
    @SerializedName("family_order_finish_push")
    private boolean familyOrderFinishPush;
    /** The company limits the fare of this client's orders. */
    @SerializedName("cost_limit_applied")
    private boolean costLimitApplied;
    @SerializedName("referral_used")
    private boolean referralUsed;
    /** The client sees fare estimates (unless the server says otherwise). */
    @SerializedName("preliminary_cost_allowed")
    private boolean preliminaryCostAllowed = true;
    /** The client's own code for inviting others. */
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("can_use_referral")
    private boolean canUseReferral = true;
    @SerializedName("can_use_promo")
    private boolean canUsePromo = true;
    @SerializedName("can_fill_balance")
    private boolean canFillBalance;
    /** The backend has checked the client's sign-in since it was opened. */
    @SerializedName("authorization_checked")
    private boolean authorizationChecked = true;
    @SerializedName("email")
    private String email;
    @SerializedName("can_prepay")
    private boolean canPrepay;
    @SerializedName("balance")
    private double balance;
    /** The company account this client pays from, null for none. */
    @SerializedName("account_id")
    private String accountId;
    @SerializedName("account_cards_enabled")
    private boolean accountCardsEnabled;
    @SerializedName("account_gpay_allowed")
    private boolean accountGpayAllowed;
    @SerializedName("card_default")
    private boolean cardDefault;
    @SerializedName("card_payment_allowed")
    private boolean cardPaymentAllowed = true;
    @SerializedName("cash_allowed")
    private boolean cashAllowed = true;
    @SerializedName("prepaid")
    private boolean prepaid;
    @SerializedName("calc_sync")
    private boolean calcSync;
    @SerializedName("limit_enabled")
    private boolean limitEnabled;
    /** The client may pay cashless, from its account. */
    @SerializedName("cashless")
    private boolean cashless;
    /** The company has blocked the client's payments. */
    @SerializedName("blocked")
    private boolean blocked;
    /** A company account the company has confirmed: only then may it pay cashless. */
    @SerializedName("entity_verified")
    private boolean entityVerified;
    /** A company account's rides may take bonuses. */
    @SerializedName("entity_allowed")
    private boolean entityAllowed;
    /** The account is shared with the client's family. */
    @SerializedName("shared")
    private boolean shared;
    /** The least a payment from the account may be, 0 for no limit. */
    @SerializedName("min_payment_limit")
    private double minPaymentLimit;
    /** The client may tip the driver after a ride. */
    @SerializedName("tips_enabled")
    private boolean tipsEnabled;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public boolean isIndividual() {
        return clientType == ClientType.INDIVIDUAL;
    }

    public boolean isCorporate() {
        return clientType == ClientType.ENTITY;
    }

    public boolean isFamilyAccount() {
        return familyRole != null;
    }

    public boolean isFamilyOwner() {
        return "owner".equals(familyRole);
    }

    public boolean isFamilyMember() {
        return "member".equals(familyRole);
    }

    public List<Employee> getEmployees() {
        return employees != null ? employees : new ArrayList<>();
    }

    public List<String> getFamilyPaymentItems() {
        return familyPaymentItems != null ? familyPaymentItems : new ArrayList<>();
    }

    public boolean isFamilyOrderCreatePush() {
        return familyOrderCreatePush;
    }

    public boolean isFamilyOrderFinishPush() {
        return familyOrderFinishPush;
    }

    public boolean isFamilyPaymentAllowed() {
        return familyPaymentAllowed;
    }

    public boolean isCostLimitApplied() {
        return costLimitApplied;
    }

    public boolean isPreliminaryCostAllowed() {
        return preliminaryCostAllowed;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public boolean hasBonuses() {
        return bonusBalance > 0;
    }

    /** The bonuses the client can spend on an order: the whole balance. */
    public double getBonusAmount() {
        return bonusBalance;
    }

    public boolean isReferralUsed() {
        return referralUsed;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public boolean canUseReferral() {
        return canUseReferral;
    }

    public boolean canUsePromo() {
        return canUsePromo;
    }

    public boolean canFillBalance() {
        return canFillBalance;
    }

    public boolean isAuthorizationChecked() {
        return authorizationChecked;
    }

    public String getEmail() {
        return email;
    }

    public boolean canPrepay() {
        return canPrepay;
    }

    public double getBalance() {
        return balance;
    }

    public boolean hasAccount() {
        return accountId != null && !accountId.isEmpty();
    }

    /** The client keeps a balance: a company account, or its own that it may top up. */
    public boolean hasFunds() {
        return hasAccount() || canFillBalance;
    }

    public boolean isCashless() {
        return cashless;
    }

    /** Cashless payment with something left on the balance to pay from. */
    public boolean hasCashlessAvailable() {
        return cashless && balance > 0;
    }

    /** The client's own (not a company's) cashless account. */
    public boolean isIndividualEnabled() {
        return !isCorporate() && cashless;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isEntityVerified() {
        return entityVerified;
    }

    public boolean isEntityAllowed() {
        return entityAllowed;
    }

    public boolean isSharedClient() {
        return shared;
    }

    public double getMinPaymentLimit() {
        return minPaymentLimit;
    }

    public boolean hasMinPaymentLimit() {
        return minPaymentLimit > 0;
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isAccountCardsEnabled() {
        return accountCardsEnabled;
    }

    public boolean isAccountGpayAllowed() {
        return accountGpayAllowed;
    }

    public boolean isCardDefault() {
        return cardDefault;
    }

    public boolean isCardPaymentAllowed() {
        return cardPaymentAllowed;
    }

    public boolean isCashAllowed() {
        return cashAllowed;
    }

    public boolean isPrepaid() {
        return prepaid;
    }

    public boolean needsCalcSync() {
        return calcSync;
    }

    public boolean isLimitEnabled() {
        return limitEnabled;
    }

    public boolean isTipsEnabled() {
        return tipsEnabled;
    }
}
