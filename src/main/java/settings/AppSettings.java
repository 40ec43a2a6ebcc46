package settings;

import javax.inject.Inject;
import javax.inject.Singleton;

import com.google.gson.JsonObject;

import java.util.List;

import app.crew.Crew;

import component.AppComponent;
import customization_models.Customization;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import logging.AppLogger;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;

/** The app's customization as the backend sends it (getCustomization), loaded at the start. */
@Singleton
public class AppSettings {
    private JsonObject customization;
    private List<Crew> crews;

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
                return new Customization(Customization.Status.Ok);
            } catch (TaxophoneApi.ApiException e) {
                return new Customization(Customization.Status.Error);
            }
        });
    }

    public boolean isLoaded() {
        return customization != null;
    }

    /** The customization as loaded, null before it is. */
    public JsonObject getCustomization() {
        return customization;
    }

    public boolean isCrewSelectionEnabled() {
        return isLoaded() && customization.has("crew_selection_enabled")
                && customization.get("crew_selection_enabled").getAsBoolean();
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

    /** The free crews near the pickup as last listed, null before they are. */
    public List<Crew> getCrews() {
        return crews;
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
