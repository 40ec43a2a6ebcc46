package company_info_models;

import company.Company;

/** The chosen taxi company as the backend described it (getTaxiInfo), and when. */
public class TimestampedTaxiCompany {
    private final Company company;
    private final long timestamp;

    public TimestampedTaxiCompany(Company company, long timestamp) {
        this.company = company;
        this.timestamp = timestamp;
    }

    public Company getCompany() {
        return company;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
