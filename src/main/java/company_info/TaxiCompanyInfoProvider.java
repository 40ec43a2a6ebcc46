package company_info;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import company.Company;
import company_info_models.TimestampedTaxiCompany;
import io.reactivex.Flowable;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;

/** The chosen taxi company's own description (the backend's getTaxiInfo), with its app link. */
public class TaxiCompanyInfoProvider {
    private static final TaxiCompanyInfoProvider instance = new TaxiCompanyInfoProvider();

    private volatile String link;

    public static TaxiCompanyInfoProvider getInstance() {
        return instance;
    }

    public Flowable<TimestampedTaxiCompany> observeTimestampedCompany() {
        return Flowable.fromCallable(() -> {
            Company current = SessionManager.getInstance().getCurrentCompany();
            JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().getTaxiInfo(TaxophoneApi.url("getTaxiInfo"),
                    current != null ? String.valueOf(current.getId()) : null));
            link = data.has("app_link") ? data.get("app_link").getAsString() : null;
            Company company = new Gson().fromJson(data, Company.class);
            company.setCities(SessionManager.getInstance().getCities(false));
            return new TimestampedTaxiCompany(company, System.currentTimeMillis());
        });
    }

    /** Where the company's app is updated, null before the description is loaded or without one. */
    public String getLink() {
        return link;
    }
}
