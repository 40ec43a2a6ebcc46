package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cities.City;
import component.AppComponent;
import io.reactivex.Single;
import recent.RecentAddress;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The client's saved addresses, kept on the device (the "addresses" preferences, as JSON). */
@Singleton
public class SavedAddressesProvider {
    private final SharedPreferences prefs;

    public static SavedAddressesProvider getInstance() {
        return AppComponent.getInstance().savedAddressesProvider();
    }

    @Inject
    SavedAddressesProvider() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("addresses", Context.MODE_PRIVATE);
    }

    public Single<List<RecentAddress>> getSavedAddresses() {
        return Single.fromCallable(() -> {
            List<RecentAddress> saved = new Gson().fromJson(prefs.getString("saved", "[]"),
                    new TypeToken<List<RecentAddress>>() {}.getType());
            return saved;
        });
    }

    /** Those of the addresses that lie in the city; none for no city. */
    public List<RecentAddress> filterByCity(List<RecentAddress> addresses, City city) {
        List<RecentAddress> inCity = new ArrayList<>();
        for (RecentAddress address : addresses) {
            if (city != null && address.getCityId() == city.getId()) inCity.add(address);
        }
        return inCity;
    }
}
