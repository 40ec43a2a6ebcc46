package session;

import clients.ClientInfoProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.promo.AuthSession;
import cities.City;
import company.Company;
import component.AppComponent;
import errors.WrongAuthException;
import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;

/**
 * The client's session: the cities and taxi companies the backend serves, the chosen city and
 * company (kept in the "session" preferences by saveSettings), and the sign-in token sent in
 * X-Auth (held by AuthSession).
 */
@Singleton
public class SessionManager {
    private static final String CITY_ID = "city_id", COMPANY_ID = "company_id", SESSION_ID = "session_id";

    private final SharedPreferences prefs;
    private List<City> cities = new ArrayList<>();
    private List<Company> companies = new ArrayList<>();
    private boolean loaded;
    private JsonObject lists;
    private City city;
    private Company company;
    private boolean citySelectionRequired;
    private boolean companySelectionForced;

    public static SessionManager getInstance() {
        return AppComponent.getInstance().sessionManager();
    }

    @Inject
    SessionManager() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("session", Context.MODE_PRIVATE);
        AuthSession.getInstance().setSessionToken(prefs.getString(SESSION_ID, null));
    }

    /**
     * Loads the cities and companies from the backend, restores the saved city and company among
     * them, and drops a saved sign-in the backend no longer knows (checkAuth).
     */
    public Completable load() {
        return TaxophoneApi.data(TaxophoneApi.service().getVtmGroup(TaxophoneApi.url("getVtmGroup")))
                .flatMapCompletable(data -> {
                    setLists(data);
                    String token = getSessionId();
                    if (token == null) return Completable.complete();
                    return TaxophoneApi.data(TaxophoneApi.service().checkAuth(TaxophoneApi.url("checkAuth"), token,
                                    TaxophoneApplication.instance().getPackageName(), null))
                            .ignoreElement()
                            .onErrorResumeNext(e -> {
                                if (!(e instanceof WrongAuthException)) return Completable.error(e);
                                setSessionId(null);
                                return Completable.complete();
                            });
                });
    }

    private void setLists(JsonObject data) {
        lists = data;
        Gson gson = new Gson();
        cities = gson.fromJson(data.get("cities"), new TypeToken<List<City>>() {}.getType());
        companies = gson.fromJson(data.get("companies"), new TypeToken<List<Company>>() {}.getType());
        for (Company c : companies) c.setCities(cities);
        for (City c : cities) {
            List<Company> serving = getCompaniesForCity(c);
            c.setCompany(serving.size() == 1 ? serving.get(0) : null);
        }
        city = findCity(prefs.getInt(CITY_ID, 0));
        company = null;
        for (Company c : companies) {
            if (c.getId() == prefs.getInt(COMPANY_ID, 0)) company = c;
        }
        loaded = true;
    }

    /** Takes over the lists the session before it loaded, with the saved city and company among them. */
    public void keepLists(SessionManager previous) {
        if (previous.lists != null) setLists(previous.lists);
    }

    private City findCity(int id) {
        for (City c : cities) {
            if (c.getId() == id) return c;
        }
        return null;
    }

    /** The signed-in client's phone, the key of what the app keeps per user; null when unknown. */
    public String getLogin() {
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        return client != null ? client.getPhone() : null;
    }

    /** The signed-in client, null when unknown. */
    public ClientInfo getCurrentUser() {
        return ClientInfoProvider.getInstance().getClientInfo();
    }

    /** The sign-in token, null when not signed in. */
    public String getSessionId() {
        return AuthSession.getInstance().getSessionToken();
    }

    public void setSessionId(String sessionId) {
        AuthSession.getInstance().setSessionToken(sessionId);
        prefs.edit().putString(SESSION_ID, sessionId).apply();
    }

    /** True when the process lost the loaded lists and the app must start over from the launcher. */
    public boolean needsReinitialization() {
        return !loaded;
    }

    public List<City> getCities(boolean enabledOnly) {
        if (!enabledOnly) return cities;
        List<City> enabled = new ArrayList<>();
        for (City c : cities) {
            if (c.isEnabled()) enabled.add(c);
        }
        return enabled;
    }

    public boolean hasCities() {
        return !cities.isEmpty();
    }

    /** True when there is a city to offer besides the current one. */
    public boolean hasAlternativeCities() {
        for (City c : getCities(true)) {
            if (!c.equals(city)) return true;
        }
        return false;
    }

    public City getDefaultCity() {
        for (City c : cities) {
            if (c.isDefault()) return c;
        }
        return cities.isEmpty() ? null : cities.get(0);
    }

    /** The session's instance of the given city. */
    public City resolveCity(City selected) {
        City c = selected == null ? null : findCity(selected.getId());
        return c != null ? c : selected;
    }

    public City getCity() {
        return city;
    }

    public City getCurrentCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    /** Takes the city as chosen; a company that does not serve it is given up. */
    public void confirmCity(City city) {
        this.city = city;
        citySelectionRequired = false;
        if (company != null && !company.getCities().contains(city)) company = null;
    }

    public void setCitySelectionRequired(boolean required) {
        citySelectionRequired = required;
    }

    /** The city screen may be left back when a city is already saved and none is demanded. */
    public boolean canGoBack() {
        return !citySelectionRequired && findCity(prefs.getInt(CITY_ID, 0)) != null;
    }

    public List<Company> getAllCompanies() {
        return companies;
    }

    public List<Company> getCompaniesForCity(City city) {
        List<Company> serving = new ArrayList<>();
        for (Company c : companies) {
            if (c.getCities().contains(city)) serving.add(c);
        }
        return serving;
    }

    public List<Company> getCityCompanies(City city) {
        return getCompaniesForCity(city);
    }

    /** The companies serving the city other than the current one. */
    public List<Company> getNearbyCompanies(City city) {
        if (city == null) return Collections.emptyList();
        List<Company> nearby = getCompaniesForCity(city);
        nearby.remove(company);
        return nearby;
    }

    /** The promo code the client chose for the next order, "" for none. */
    public String getSelectedPromoCode() {
        return promo.PromoCodeProvider.getInstance().getPromoCode();
    }

    /** The code that counts as chosen when none is: the referral code an order activated, "" for none. */
    public String getDefaultPromoCode() {
        String activated = promo.PromoCodeProvider.getInstance().getActivatedCode();
        return activated == null ? "" : activated;
    }

    /** The client's bonus per friend of the referral program (customization "referral_bonus"). */
    public double getReferralBonus() {
        JsonObject customization = settings.AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("referral_bonus") ? customization.get("referral_bonus").getAsDouble() : 0;
    }

    public Company getCompany() {
        return company;
    }

    public Company getCurrentCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    /** Ties the company to the city it was chosen in. */
    public void setCompanyCity(City city) {
        if (city != null) city.setCompany(company);
    }

    public void setCompanyConfirmed(boolean confirmed) {
        if (confirmed) saveSettings();
    }

    public void setCompanySelectionForced(boolean forced) {
        companySelectionForced = forced;
    }

    /** A company must be picked when forced, or when several serve the city and none of them is chosen. */
    public boolean isCompanySelectionRequired() {
        return companySelectionForced
                || (company == null || !company.getCities().contains(city)) && getCompaniesForCity(city).size() > 1;
    }

    /** The company screen was opened from the city screen, so back returns there. */
    public boolean canReturnToCitySelection() {
        return companySelectionForced;
    }

    public void saveSettings() {
        prefs.edit()
                .putInt(CITY_ID, city == null ? 0 : city.getId())
                .putInt(COMPANY_ID, company == null ? 0 : company.getId())
                .apply();
    }

    /** Logs out: forgets the sign-in; the city and company stay. */
    public void clear() {
        setSessionId(null);
    }
}
