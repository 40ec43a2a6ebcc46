package cities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import company.Company;
import session.SessionManager;

/** A city the taxi service works in, as the backend lists it (getVtmGroup). Equal by id. */
public class City {
    private int id;
    private String name;
    private Center center;
    private Info info;
    @SerializedName("default")
    private boolean isDefault;
    /** The only company serving this city; null when several do (set by the session). */
    private transient Company company;
    private transient boolean currentLocation;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Center getCenter() {
        return center;
    }

    public Info getInfo() {
        return info;
    }

    public boolean isEnabled() {
        return info != null && info.isEnabled();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isCurrentLocation() {
        return currentLocation;
    }

    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    /** The companies serving this city. */
    public List<Company> getCompanies() {
        return SessionManager.getInstance().getCompaniesForCity(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof City && ((City) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public static class Center {
        private double lat;
        private double lon;

        public double getLatitude() {
            return lat;
        }

        public double getLongitude() {
            return lon;
        }

        /** Both coordinates are set: exactly 0.0 on either axis counts as unset. */
        public boolean isValid() {
            return lat != 0.0d && lon != 0.0d;
        }
    }

    /** The city's area: a circle of radius metres around its center. */
    public static class Info {
        private double radius;
        private boolean enabled;

        public double getRadius() {
            return radius;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
