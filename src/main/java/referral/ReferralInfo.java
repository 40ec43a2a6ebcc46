package referral;

/** The referral link's code and whether it can be used now (ReferralManager's status REF_OKAY). */
public class ReferralInfo {
    private final String code;
    private final boolean valid;

    public ReferralInfo(String code, boolean valid) {
        this.code = code;
        this.valid = valid;
    }

    public String getCode() {
        return code;
    }

    public boolean isValid() {
        return valid;
    }
}
