package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import menu.SavedAddressType;
import addresses.RideStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import ordermodels.OrderReview;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import javax.inject.Inject;
import javax.inject.Singleton;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import cities.City;
import company.Company;
import component.AppComponent;
import io.reactivex.Maybe;
import io.reactivex.Single;
import recent.RecentAddress;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The client's saved addresses, kept on the device (the "addresses" preferences, as JSON). */
@Singleton
public class SavedAddressesProvider {
    private final SharedPreferences prefs;
    /** The saved address being placed on the map, null while none is edited. */
    private RideStatus editedAddress;
    /** The address of the order the saved addresses are picked for now. */
    private SavedAddressType currentType = SavedAddressType.NONE;
    /** The saved address a home-screen shortcut opened the app with, 0 for none. */
    private long shortcutAddressId;
    /** A saved address waiting to go into the order, and those picked for departure and arrival. */
    private RecentAddress pendingAddress;
    private RecentAddress selectedDeparture;
    private RecentAddress selectedArrival;

    public static SavedAddressesProvider getInstance() {
        return AppComponent.getInstance().savedAddressesProvider();
    }

    @Inject
    SavedAddressesProvider() {
        prefs = TaxophoneApplication.instance().getSharedPreferences("addresses", Context.MODE_PRIVATE);
    }

    public RideStatus getEditedAddress() {
        return editedAddress;
    }

    public void setEditedAddress(RideStatus editedAddress) {
        this.editedAddress = editedAddress;
    }

    public void setCurrentType(SavedAddressType type) {
        currentType = type;
    }

    public SavedAddressType getSelectedAddressType() {
        return currentType;
    }

    public Single<List<RecentAddress>> getSavedAddresses() {
        return Single.fromCallable(() -> {
            List<RecentAddress> saved = new Gson().fromJson(prefs.getString("saved", "[]"),
                    new TypeToken<List<RecentAddress>>() {}.getType());
            return saved;
        });
    }

    /** Keeps the address in place of the saved one of its id, or after the others. */
    public Single<List<RecentAddress>> saveAddress(RecentAddress address) {
        return Single.fromCallable(() -> {
            synchronized (this) {
                List<RecentAddress> addresses = getSavedAddresses().blockingGet();
                int index = indexOf(addresses, address.getId());
                if (index < 0) addresses.add(address); else addresses.set(index, address);
                return store(addresses);
            }
        });
    }

    /** Drops the saved address of that id. */
    public Single<List<RecentAddress>> deleteAddress(long id) {
        return Single.fromCallable(() -> {
            synchronized (this) {
                List<RecentAddress> addresses = getSavedAddresses().blockingGet();
                int index = indexOf(addresses, id);
                if (index >= 0) addresses.remove(index);
                return store(addresses);
            }
        });
    }

    private static int indexOf(List<RecentAddress> addresses, long id) {
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getId() == id) return i;
        }
        return -1;
    }

    private synchronized List<RecentAddress> store(List<RecentAddress> addresses) {
        prefs.edit().putString("saved", new Gson().toJson(addresses)).commit();
        return addresses;
    }

    /** The saved address of that id, none when there is no such address. */
    public Maybe<RecentAddress> loadAddress(long id) {
        return getSavedAddresses().flatMapMaybe(addresses -> {
            for (RecentAddress address : addresses) {
                if (address.getId() == id) return Maybe.just(address);
            }
            return Maybe.empty();
        });
    }

    public long getShortcutAddressId() {
        return shortcutAddressId;
    }

    public void setShortcutAddressId(long id) {
        shortcutAddressId = id;
    }

    public void clearShortcutAddressId() {
        shortcutAddressId = 0L;
    }

    public void setPendingAddress(RecentAddress address) {
        pendingAddress = address;
    }

    public void setSelectedDeparture(RecentAddress address) {
        selectedDeparture = address;
    }

    public void setSelectedArrival(RecentAddress address) {
        selectedArrival = address;
    }

    /** Marks the saved addresses the created order goes to as used now, then hands the answer on. */
    public Single<OrderForCreatingResponse> saveFromOrder(List<RideStatus> addresses, OrderForCreatingResponse response) {
        return Single.fromCallable(() -> {
            if (response.isSuccess()) markUsed(addresses);
            return response;
        });
    }

    /** The same for a changed order. */
    public Single<OrderReview.Result> saveFromReview(List<RideStatus> addresses, OrderReview.Result result) {
        return Single.fromCallable(() -> {
            if (result.isSuccess()) markUsed(addresses);
            return result;
        });
    }

    /** Saved addresses whose title is one of the addresses' get the current time as used_at. */
    private synchronized void markUsed(List<RideStatus> addresses) {
        JsonArray saved = JsonParser.parseString(prefs.getString("saved", "[]")).getAsJsonArray();
        long now = System.currentTimeMillis();
        for (JsonElement element : saved) {
            JsonObject address = element.getAsJsonObject();
            for (RideStatus point : addresses) {
                if (point != null && point.getTitle() != null && address.has("title")
                        && point.getTitle().equals(address.get("title").getAsString())) {
                    address.addProperty("used_at", now);
                }
            }
        }
        prefs.edit().putString("saved", saved.toString()).apply();
    }

    /** Those of the addresses that lie in one of the company's cities; none for no company. */
    public List<RecentAddress> filterByCompany(List<RecentAddress> addresses, Company company) {
        List<RecentAddress> served = new ArrayList<>();
        if (company != null) {
            for (City city : company.getCities()) served.addAll(filterByCity(addresses, city));
        }
        return served;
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
