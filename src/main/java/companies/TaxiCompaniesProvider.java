package companies;

import java.util.List;

import cities.City;
import company.Company;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import session.SessionManager;

/**
 * The taxi companies of the session grouped by the city they serve: the current group is the
 * session's city, and a change of company is told to whoever observes the group.
 */
public class TaxiCompaniesProvider {
    private static final TaxiCompaniesProvider instance = new TaxiCompaniesProvider();

    private final BehaviorSubject<City> groupSubject = BehaviorSubject.create();
    private boolean companyChanged;

    public static TaxiCompaniesProvider getInstance() {
        return instance;
    }

    public City getCurrentGroup() {
        return SessionManager.getInstance().getCurrentCity();
    }

    public List<City> getGroups() {
        return SessionManager.getInstance().getCities(false);
    }

    public List<Company> getCompanies(boolean currentCityOnly) {
        return currentCityOnly ? SessionManager.getInstance().getCompaniesForCity(getCurrentGroup())
                : SessionManager.getInstance().getAllCompanies();
    }

    public Company getCurrentCompany() {
        return SessionManager.getInstance().getCurrentCompany();
    }

    /** The current company's id as the order state keeps it; null without a company. */
    public String getCurrentCompanyId() {
        Company company = getCurrentCompany();
        return company == null ? null : String.valueOf(company.getId());
    }

    public void setCurrentCompany(Company company) {
        SessionManager.getInstance().setCompany(company);
    }

    public void saveCompany(Company company) {
        SessionManager.getInstance().setCompany(company);
        SessionManager.getInstance().saveSettings();
    }

    public boolean isCompanyChanged() {
        return companyChanged;
    }

    public void setCompanyChanged(boolean changed) {
        companyChanged = changed;
    }

    /** Emits the group again, so its observers rebuild for the new company. */
    public void notifyCompanyChanged(Company company) {
        City group = getCurrentGroup();
        if (group != null) {
            groupSubject.onNext(group);
        }
    }

    /** The current group now (when there is one) and again on each company change. */
    public Observable<City> observeGroup() {
        City group = getCurrentGroup();
        return group == null || groupSubject.hasValue() ? groupSubject : groupSubject.startWith(group);
    }
}
