package company;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import cities.City;

/** A taxi company (VTM) as the backend lists it (getVtmGroup), with the cities it serves. Equal by id. */
public class Company {
    private int id;
    private String name;
    @SerializedName("icon_url")
    private String iconUrl;
    @SerializedName("city_ids")
    private List<Integer> cityIds = new ArrayList<>();
    private List<String> phones = new ArrayList<>();
    /** The company's own settings (its map provider, crews on the map …) over the app's customization; null without any. */
    private JsonObject customization;
    private transient List<City> cities = new ArrayList<>();
    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getPhones() {
        return phones;
    }

    public JsonObject getCustomization() {
        return customization;
    }

    public List<City> getCities() {
        return cities;
    }

    /** Keeps those of the given cities that this company serves. */
    public void setCities(List<City> all) {
        cities = new ArrayList<>();
        for (City city : all) {
            if (cityIds.contains(city.getId())) cities.add(city);
        }
    }

    /** The center of the first city the company serves; null when it serves none. */
    public City.Center getCenter() {
        return cities.isEmpty() ? null : cities.get(0).getCenter();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Company && ((Company) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
