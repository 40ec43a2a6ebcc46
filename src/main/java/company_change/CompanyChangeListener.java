package company_change;

/** Answers the question whether to switch to the taxi company serving the departure. */
public interface CompanyChangeListener {
    void onCompanyChangeAccepted();

    void onCompanyChangeDeclined();
}
