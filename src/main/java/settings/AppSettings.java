package settings;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.crew.Crew;
import crewtypes.CrewTypesProvider;

import company.Company;
import component.AppComponent;
import crews.CrewsProvider;
import customization_models.Customization;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import logging.AppLogger;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;

/** The app's customization as the backend sends it (getCustomization), loaded at the start. */
@Singleton
public class AppSettings {
    private JsonObject customization;
    private Customization.Status status = Customization.Status.Ok;

    @Inject
    AppSettings() {
    }

    public static AppSettings getInstance() {
        return AppComponent.getInstance().appSettings();
    }

    public void load() {
        TaxophoneApi.data(TaxophoneApi.service().getCustomization(TaxophoneApi.url("getCustomization")))
                .subscribe(data -> customization = data, AppLogger.getInstance()::error);
    }

    /** Loads the customization again: Ok with it kept, Error when the backend refuses it. */
    public Flowable<Customization> observeCustomization() {
        return Flowable.fromCallable(() -> {
            try {
                customization = TaxophoneApi.execute(TaxophoneApi.service().getCustomization(TaxophoneApi.url("getCustomization")));
                status = Customization.Status.Ok;
            } catch (TaxophoneApi.ApiException e) {
                status = Customization.Status.of(e.code);
            }
            return new Customization(status);
        });
    }

    /** The status of the last customization answer: Ok, or why the backend refuses the app. */
    public Customization.Status getCustomizationStatus() {
        return status;
    }

    public boolean isLoaded() {
        return customization != null;
    }

    /** The customization as loaded with the chosen company's own settings over it, null before it is. */
    public JsonObject getCustomization() {
        Company company = SessionManager.getInstance().getCurrentCompany();
        if (customization == null || company == null || company.getCustomization() == null) return customization;
        JsonObject merged = customization.deepCopy();
        company.getCustomization().entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
        return merged;
    }

    /** Whether the profile offers to delete the account. */
    public boolean isProfileDeletionEnabled() {
        return isLoaded() && customization.has("profile_deletion_enabled") && customization.get("profile_deletion_enabled").getAsBoolean();
    }

    public boolean isCrewSelectionEnabled() {
        return isLoaded() && customization.has("crew_selection_enabled")
                && customization.get("crew_selection_enabled").getAsBoolean();
    }

    /** Family accounts take invites: an empty orders badge offers one ("family_invite_enabled"). */
    public boolean isFamilyInviteEnabled() {
        return isLoaded() && customization.has("family_invite_enabled") && customization.get("family_invite_enabled").getAsBoolean();
    }

    /** How long a crew's track on the map reaches back, in milliseconds. */
    public long getCrewTrackDuration() {
        return isLoaded() && customization.has("crew_track_duration") ? customization.get("crew_track_duration").getAsLong() : 60000;
    }

    public boolean isCrewRatingEnabled() {
        return isLoaded() && customization.has("crew_rating_enabled") && customization.get("crew_rating_enabled").getAsBoolean();
    }

    /** The client may black-list a driver when rating the ride. */
    public boolean isBlackListEnabled() {
        return isLoaded() && customization.has("black_list_enabled") && customization.get("black_list_enabled").getAsBoolean();
    }

    /** The client may add a driver to the favourites when rating the ride. */
    public boolean isFavoriteCrewsEnabled() {
        return isLoaded() && customization.has("favorite_crews_enabled") && customization.get("favorite_crews_enabled").getAsBoolean();
    }

    /** The crews to choose from are offered best rated first too ("featured_crews_enabled"). */
    public boolean isFeaturedEnabled() {
        return isLoaded() && customization.has("featured_crews_enabled") && customization.get("featured_crews_enabled").getAsBoolean();
    }

    /** The free crews near the pickup as last listed, null before they are. */
    public List<Crew> getCrews() {
        return CrewsProvider.getInstance().getCrews();
    }

    /** Room for the map's markers: the free crews and a few more for addresses and routes. */
    public int getMarkersCapacity() {
        List<Crew> crews = getCrews();
        return (crews != null ? crews.size() : 0) + 16;
    }

    /** The crews the map shows: the free crews as last listed. */
    public List<Crew> getMapCrews() {
        return getCrews();
    }

    /** The free crews, nearest first; null before they are listed. */
    public List<Crew> getNearestCrews() {
        return sorted((a, b) -> Double.compare(a.getDistance(), b.getDistance()));
    }

    /** The free crews, best rated first; null before they are listed. */
    public List<Crew> getMostRatedCrews() {
        return sorted((a, b) -> Double.compare(b.getRating(), a.getRating()));
    }

    /** The client's favourite crews among the free ones; null before they are listed. */
    public List<Crew> getFavouriteCrews() {
        List<Crew> crews = getCrews();
        return crews == null ? null : filterCrews(crews, true, 0);
    }

    /** The crews of the crew group (0 for any), only the client's favourites when favouritesOnly. */
    public List<Crew> filterCrews(List<Crew> crews, boolean favouritesOnly, int crewGroupId) {
        List<Crew> filtered = new ArrayList<>();
        if (crews == null) return filtered;
        for (Crew crew : crews) {
            if (crew != null && (!favouritesOnly || crew.isFavourite())
                    && (crewGroupId == 0 || crew.getCrewGroupId() == crewGroupId)) {
                filtered.add(crew);
            }
        }
        return filtered;
    }

    /** The crews drawn with their crew type's own icon: the free crews whose type has one. */
    public List<Crew> getCustomIconCrews() {
        List<Crew> crews = getCrews();
        if (crews == null) return null;
        List<Crew> custom = new ArrayList<>();
        for (Crew crew : crews) {
            CrewType type = crew != null ? CrewTypesProvider.getInstance().getCrewType(crew.getCrewGroupId()) : null;
            if (type != null && type.hasCustomIcon()) custom.add(crew);
        }
        return custom;
    }

    /** The company shows no free crews on the map (customization "crews_hidden"). */
    public boolean isCrewsHidden() {
        return isLoaded() && customization.has("crews_hidden") && customization.get("crews_hidden").getAsBoolean();
    }

    private List<Crew> sorted(Comparator<Crew> order) {
        List<Crew> crews = getCrews();
        if (crews == null) return null;
        List<Crew> list = new ArrayList<>(crews);
        Collections.sort(list, order);
        return list;
    }

    /** The crew's driver and car photos (getDriverPhoto, getCarPhoto) at the size, kept in the crew. */
    public Completable loadPhoto(Crew crew, int width, int height) {
        return Completable.fromAction(() -> {
            String auth = SessionManager.getInstance().getSessionId();
            crew.setDriverPhoto(TaxophoneApi.execute(TaxophoneApi.service().getDriverPhoto(TaxophoneApi.url("getDriverPhoto"),
                    auth, String.valueOf(crew.getDriverId()), width, height)).get("photo").getAsString());
            crew.setCarPhoto(TaxophoneApi.execute(TaxophoneApi.service().getCarPhoto(TaxophoneApi.url("getCarPhoto"),
                    auth, String.valueOf(crew.getCarId()), width, height)).get("photo").getAsString());
        });
    }
}
