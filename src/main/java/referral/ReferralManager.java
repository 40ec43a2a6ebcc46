package referral;

import android.content.Context;

import app.promo.LocationState;
import clients.ClientInfoProvider;
import company.Company;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import session.SessionManager;

/**
 * The referral link the app was opened with: its code and the taxi company it is for, handed on
 * by the launcher with {@link #setLink}, and whether it can be used now (getReferralStatus).
 */
public class ReferralManager {
    private static final ReferralManager instance = new ReferralManager();

    private String code;
    private int companyId;

    public static ReferralManager getInstance() {
        return instance;
    }

    public synchronized void setLink(String code, int companyId) {
        this.code = code;
        this.companyId = companyId;
    }

    /** The points and level the link carries. */
    public LocationState getLocationState() {
        return LocationState.getInstance();
    }

    /**
     * REF_NOT_OPENED_FROM_LINK without a link; REF_WRONG_VTM when the link is for another company
     * than the chosen one; REF_NOT_AUTH when not signed in; REF_ALREADY_USED when the client has used
     * a referral code; else REF_OKAY.
     */
    public synchronized String getReferralStatus() {
        if (code == null) return "REF_NOT_OPENED_FROM_LINK";
        Company company = SessionManager.getInstance().getCurrentCompany();
        if (company == null || company.getId() != companyId) return "REF_WRONG_VTM";
        if (SessionManager.getInstance().getSessionId() == null) return "REF_NOT_AUTH";
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        return client != null && client.isReferralUsed() ? "REF_ALREADY_USED" : "REF_OKAY";
    }

    /** Names the company the link is for. */
    public synchronized String getWrongVtmMessage(Context context) {
        for (Company company : SessionManager.getInstance().getAllCompanies()) {
            if (company.getId() == companyId) {
                return context.getString(R.string.activity_referral_link_warning_wrong_vtm, company.getName());
            }
        }
        return context.getString(R.string.activity_referral_link_warning_wrong_vtm, String.valueOf(companyId));
    }

    /** The link's code, for the "already used" warning. */
    public synchronized String getAlreadyUsedMessage() {
        return code;
    }
}
