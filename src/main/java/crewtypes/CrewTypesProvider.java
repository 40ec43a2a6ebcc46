package crewtypes;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import crewtypesdata.CrewTypesData;
import io.reactivex.Completable;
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
        selectedCrewType = crewType;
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
