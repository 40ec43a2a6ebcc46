/*
 * Fetches road events and reportable event kinds from the backend via TaxophoneApi and keeps the
 * latest of each in one shared instance. loadEvents fetches the kinds only while none are held,
 * then the events; observeEvents repeats that load on a timer, and the getters return what the
 * last loads left. createEvent sends a report built from a kind id and a point.
 */
package road_events;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import company.Company;
import geo.GeoPoint2;
import io.reactivex.Flowable;
import io.reactivex.Single;
import road_event_models.RoadEvent;
import roadevents.RoadEventType;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;
import settings.AppSettings;

/**
 * The road events of the chosen company's area and the kinds the client may report (the
 * backend's getRoadEvents and getRoadEventTypes), when the customization turns them on.
 */
public class RoadEventsProvider {
    private static final long REFRESH_SECONDS = 60;
    private static final RoadEventsProvider instance = new RoadEventsProvider();

    private volatile List<RoadEvent> events = new ArrayList<>();
    private volatile List<RoadEventType> eventTypes;
    private volatile boolean loaded;

    public static RoadEventsProvider getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        JsonObject customization = AppSettings.getInstance().getCustomization();
        return customization != null && customization.has("road_events_enabled")
                && customization.get("road_events_enabled").getAsBoolean();
    }

    /** Loads the events, and the kinds the first time. */
    public Single<List<RoadEvent>> loadEvents() {
        // No scheduler is set here, so both blocking calls run on the subscribing thread; under
        // observeEvents that is the computation scheduler interval emits on.
        return Single.fromCallable(() -> {
            String session = SessionManager.getInstance().getSessionId();
            Company company = SessionManager.getInstance().getCurrentCompany();
            // The company id as text, or null when no company is chosen; both calls send it as is.
            String key = company != null ? String.valueOf(company.getId()) : null;
            Gson gson = new Gson();
            // The kinds are fetched first, so a failing kinds call fails the whole load; a missing
            // "types" entry parses to null, and the next load asks again.
            if (eventTypes == null) {
                JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().getRoadEventTypes(
                        TaxophoneApi.url("getRoadEventTypes"), session, key));
                eventTypes = gson.fromJson(data.get("types"), new TypeToken<List<RoadEventType>>() {}.getType());
            }
            JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().getRoadEvents(
                    TaxophoneApi.url("getRoadEvents"), session, key));
            List<RoadEvent> list = gson.fromJson(data.get("events"), new TypeToken<List<RoadEvent>>() {}.getType());
            // Set only after both calls and the parse succeed, so a failed load leaves the
            // previous list for getEvents.
            events = list;
            return list;
        });
    }

    /** Reports an event of the kind at the point (backend's createRoadEvent); the comment may be empty. */
    public Single<JsonObject> createEvent(int typeId, GeoPoint2 point, String comment) {
        Company company = SessionManager.getInstance().getCurrentCompany();
        JsonObject body = new JsonObject();
        body.addProperty("type_id", typeId);
        body.addProperty("lat", point.getLatitude());
        body.addProperty("lon", point.getLongitude());
        body.addProperty("comment", comment);
        return TaxophoneApi.data(TaxophoneApi.service().createRoadEvent(TaxophoneApi.url("createRoadEvent"),
                SessionManager.getInstance().getSessionId(), company != null ? String.valueOf(company.getId()) : null, body));
    }

    /** The events, loaded again every minute. */
    public Flowable<List<RoadEvent>> observeEvents() {
        // The first tick comes at once; a failed load is dropped for that tick so polling goes on,
        // and flatMapMaybe lets a slow load overlap the next one.
        return Flowable.interval(0, REFRESH_SECONDS, TimeUnit.SECONDS)
                .flatMapMaybe(tick -> loadEvents().toMaybe().onErrorComplete());
    }

    public List<RoadEvent> getEvents() {
        return events;
    }

    /** Null until loaded. */
    public List<RoadEventType> getEventTypes() {
        return eventTypes;
    }

    /** The map has drawn the loaded events. */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
