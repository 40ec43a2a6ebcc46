package app.search;

/** Limits an address search to a city (null for any). */
public class SearchFilter {
    private final String city;

    public SearchFilter(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }
}
