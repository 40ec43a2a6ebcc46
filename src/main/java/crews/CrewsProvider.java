package crews;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.crew.Crew;
import app.crew.CrewResponse;
import crewtypes.CrewTypesProvider;
import io.reactivex.Flowable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import session.SessionManager;

/**
 * The free crews on the map (getCrewsCoords), polled while the main screen runs updates; no
 * request is made once an order is created, until the screen starts updates again.
 */
public class CrewsProvider {
    private static final long UPDATE_PERIOD_SECONDS = 10L;
    private static final CrewsProvider instance = new CrewsProvider();

    private volatile List<Crew> crews;
    private volatile boolean updatesEnabled;
    private volatile boolean orderCreated;
    private volatile boolean availableListed;

    public static CrewsProvider getInstance() {
        return instance;
    }

    /** Loads the crews once and keeps them. */
    public Single<List<Crew>> loadCrews() {
        return Single.fromCallable(() -> {
            JsonObject answer = TaxophoneApi.execute(TaxophoneApi.service().getCrewsCoords(
                    TaxophoneApi.url("getCrewsCoords"), SessionManager.getInstance().getSessionId()));
            List<Crew> loaded = new ArrayList<>();
            if (answer != null && answer.has("crews")) {
                Gson gson = new Gson();
                for (JsonElement element : answer.getAsJsonArray("crews")) {
                    loaded.add(new Crew(gson.fromJson(element, CrewResponse.class)));
                }
            }
            crews = loaded;
            return loaded;
        });
    }

    /** The crews now and every UPDATE_PERIOD_SECONDS while updates run and requests are on. */
    public Flowable<List<Crew>> observeCrews() {
        return Flowable.interval(0L, UPDATE_PERIOD_SECONDS, TimeUnit.SECONDS)
                .filter(tick -> updatesEnabled && isCrewsRequestEnabled())
                .concatMapSingle(tick -> loadCrews());
    }

    /**
     * The crews of the selected crew type once they come to be listed (none were, since the screen
     * started updates), then nothing more: the main screen polls the crews itself from there and
     * opens their list once each time free crews turn up, not again while they stay.
     */
    public Flowable<List<Crew>> observeAvailableCrews() {
        return observeCrews().map(list -> getAvailableCrews()).filter(list -> {
            boolean before = availableListed;
            availableListed = !list.isEmpty();
            return availableListed && !before;
        }).take(1);
    }

    /** The last crews; null before the first list. */
    public List<Crew> getCrews() {
        return crews;
    }

    /** The last crews of the selected crew type (all of them without a selection); null before the first list. */
    public List<Crew> getAvailableCrews() {
        List<Crew> all = crews;
        if (all == null) {
            return null;
        }
        CrewType selected = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (selected == null || selected.getId() == null) {
            return all;
        }
        List<Crew> available = new ArrayList<>();
        for (Crew crew : all) {
            if (crew.getCrewGroupId() == selected.getId()) {
                available.add(crew);
            }
        }
        return available;
    }

    /** The crew of the last list with that id; null when it has none. */
    public Crew getCrew(int crewId) {
        List<Crew> all = crews;
        if (all != null) {
            for (Crew crew : all) {
                if (crew.getCrewId() == crewId) {
                    return crew;
                }
            }
        }
        return null;
    }

    public boolean isCrewsRequestEnabled() {
        return !orderCreated;
    }

    /** The main screen created an order itself (paid before ordering) since its updates started. */
    public boolean isOrderCreated() {
        return orderCreated;
    }

    public void setOrderCreated(boolean created) {
        orderCreated = created;
    }

    public void startUpdates() {
        orderCreated = false;
        availableListed = false;
        updatesEnabled = true;
    }

    public void stopUpdates() {
        updatesEnabled = false;
    }
}
