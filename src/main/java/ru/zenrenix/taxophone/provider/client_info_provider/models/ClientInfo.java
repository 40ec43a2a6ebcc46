package ru.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * The client account of the backend's getClientInfo answer.
 */
public class ClientInfo {
    public enum ClientType {
        @SerializedName("individual") INDIVIDUAL,
        @SerializedName("corporate") CORPORATE,
        @SerializedName("family") FAMILY
    }

    @SerializedName("client_id")
    private int id;
    @SerializedName("phone")
    private String phone;
    @SerializedName("client_type")
    private ClientType clientType = ClientType.INDIVIDUAL;
    @SerializedName("bonus_balance")
    private double bonusBalance;
    @SerializedName("referral_used")
    private boolean referralUsed;
    @SerializedName("can_prepay")
    private boolean canPrepay;

    public int getId() {
        return id;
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
        return clientType == ClientType.CORPORATE;
    }

    public boolean isFamilyAccount() {
        return clientType == ClientType.FAMILY;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public boolean isReferralUsed() {
        return referralUsed;
    }

    public boolean canPrepay() {
        return canPrepay;
    }
}
