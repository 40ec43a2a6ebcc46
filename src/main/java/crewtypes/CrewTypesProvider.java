package crewtypes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import android.util.Pair;

import crewtypesdata.CrewTypesData;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import ordersettings.OrderSettings;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The company's crew types (car classes) from the backend's getCrewGroups, and the one the client
 * picked for the order.
 */
public class CrewTypesProvider {
    private static final CrewTypesProvider instance = new CrewTypesProvider();

    private volatile CrewTypesData data;
    private volatile boolean loading;
    private CrewType selectedCrewType;
    private boolean needToReloadCrews;
    /** (previous type id, new type id) on each selection; 0 for none. */
    private final PublishSubject<Pair<Integer, Integer>> crewTypeChanges = PublishSubject.create();

    public static CrewTypesProvider getInstance() {
        return instance;
    }

    /** Loads the list; a selection the new list lacks falls back to its first visible type. */
    public Completable load() {
        return Completable.fromAction(() -> {
            loading = true;
            try {
                data = new Gson().fromJson(TaxophoneApi.execute(TaxophoneApi.service().getCrewGroups(
                        TaxophoneApi.url("getCrewGroups"))), CrewTypesData.class);
                if (selectedCrewType == null || !data.getCrewTypes().contains(selectedCrewType)) {
                    selectedCrewType = null;
                    for (CrewType crewType : data.getCrewTypes()) {
                        if (!crewType.isHidden()) {
                            selectedCrewType = crewType;
                            break;
                        }
                    }
                }
            } finally {
                loading = false;
            }
        });
    }

    public CrewTypesData getData() {
        return data;
    }

    public boolean isLoading() {
        return loading;
    }

    public CrewType getSelectedCrewType() {
        return selectedCrewType;
    }

    public void setSelectedCrewType(CrewType crewType) {
        Pair<Integer, Integer> change = Pair.create(idOf(selectedCrewType), idOf(crewType));
        selectedCrewType = crewType;
        crewTypeChanges.onNext(change);
    }

    private static int idOf(CrewType crewType) {
        return crewType == null || crewType.getId() == null ? 0 : crewType.getId();
    }

    public Observable<Pair<Integer, Integer>> observeCrewTypeChanges() {
        return crewTypeChanges;
    }

    /** Selects the first hidden type, the one a group made of a hidden type alone is ordered with. */
    public void selectHiddenCrewType() {
        if (data != null) {
            for (CrewType crewType : data.getCrewTypes()) {
                if (crewType.isHidden()) {
                    setSelectedCrewType(crewType);
                    return;
                }
            }
        }
    }

    public boolean isBusSelected() {
        return selectedCrewType != null && selectedCrewType.isBus();
    }

    /** Every shown type is a bus. */
    public boolean isBusOnly() {
        boolean any = false;
        if (data != null) {
            for (CrewType crewType : data.getCrewTypes()) {
                if (!crewType.isHidden()) {
                    if (!crewType.isBus()) {
                        return false;
                    }
                    any = true;
                }
            }
        }
        return any;
    }

    /** Forgets the company's types, as another company's come next. */
    public void resetGroups() {
        data = null;
        selectedCrewType = null;
    }

    public void setNeedToReloadCrews(boolean needToReloadCrews) {
        this.needToReloadCrews = needToReloadCrews;
    }

    /** Null when the list has no type of that id. */
    public CrewType getCrewType(int id) {
        if (data != null) {
            for (CrewType crewType : data.getCrewTypes()) {
                if (crewType.getId() != null && crewType.getId() == id) {
                    return crewType;
                }
            }
        }
        return null;
    }

    public List<Integer> getCrewGroupIds() {
        List<Integer> ids = new ArrayList<>();
        if (data != null) {
            for (CrewType crewType : data.getCrewTypes()) {
                ids.add(crewType.getId());
            }
        }
        return ids;
    }

    /** The company takes orders with their pickup address only. */
    public boolean isSingleStopMode() {
        return OrderSettings.isSingleStopMode();
    }

    /** The picked crew type is ordered with its pickup address only. */
    public boolean isSingleStopType() {
        return selectedCrewType != null && selectedCrewType.isSingleStop();
    }

    /** The company offers one crew type only. */
    public boolean isSingleType() {
        return data != null && data.getCrewTypes().size() == 1;
    }
}
