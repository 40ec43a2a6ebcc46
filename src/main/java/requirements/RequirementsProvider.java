package requirements;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import crewtypes.CrewTypesProvider;
import logging.AppLogger;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * The company's order requirements (the backend's getRequirements, fetched on first use) and the
 * ones the client picked, per car class.
 */
public class RequirementsProvider {
    private static final RequirementsProvider instance = new RequirementsProvider();

    private List<Requirement> requirements;
    private final Map<Integer, List<Requirement>> selected = new HashMap<>();

    public static RequirementsProvider getInstance() {
        return instance;
    }

    /** All requirements, or those a ride's rating may name; null when the backend gave none. */
    public synchronized List<Requirement> getRequirements(Boolean feedbackOnly) {
        if (requirements == null) {
            try {
                List<Requirement> loaded = new ArrayList<>();
                for (JsonElement e : TaxophoneApi.execute(TaxophoneApi.service().getRequirements(TaxophoneApi.url("getRequirements"))).getAsJsonArray("requirements")) {
                    loaded.add(new Gson().fromJson(e, Requirement.class));
                }
                requirements = loaded;
            } catch (IOException e) {
                AppLogger.getInstance().logError(e);
                return null;
            }
        }
        List<Requirement> result = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (!feedbackOnly || requirement.isCanUseForFeedback()) result.add(requirement);
        }
        return result;
    }

    /** The requirements a ride of the car class may be rated by; null when the backend gave none. */
    public List<Requirement> getRequirements(CrewType crewType) {
        return getRequirements(true);
    }

    /** The requirements the backend gives switched on for the car class; null when it gave none. */
    public List<Requirement> getDefaultRequirements(CrewType crewType) {
        List<Requirement> all = getRequirements(false);
        if (all == null) return null;
        List<Requirement> defaults = new ArrayList<>();
        for (Requirement requirement : all) {
            if (requirement.getValue() != null && requirement.getValue().getBooleanValue()) defaults.add(requirement);
        }
        return defaults;
    }

    /** The requirement the car class's tips are paid through; null when the backend gave none. */
    public Requirement getTipsRequirement(CrewType crewType) {
        List<Requirement> all = getRequirements(false);
        if (all != null) {
            for (Requirement requirement : all) {
                if (requirement.isTips()) return requirement;
            }
        }
        return null;
    }

    /** The requirements picked for the car class, empty without. */
    /** The ways to hurry an order of the crew type: its tips option, when it has one. */
    public List<Requirement> getAvailableTariffs(CrewType crewType) {
        Requirement tips = getTipsRequirement(crewType);
        return tips != null ? java.util.Collections.singletonList(tips) : java.util.Collections.emptyList();
    }

    public synchronized List<Requirement> getSelectedFor(CrewType crewType) {
        List<Requirement> picked = crewType == null ? null : selected.get(crewType.getId());
        return picked == null ? new ArrayList<>() : new ArrayList<>(picked);
    }

    /** Picks the requirements for the selected car class. */
    public synchronized void setSelected(List<Requirement> requirements) {
        CrewType crewType = CrewTypesProvider.getInstance().getSelectedCrewType();
        if (crewType != null) selected.put(crewType.getId(), requirements == null ? new ArrayList<>() : new ArrayList<>(requirements));
    }

    /** Picks the requirements for the given car class. */
    public synchronized void setRequirements(CrewType crewType, List<Requirement> requirements) {
        if (crewType != null) selected.put(crewType.getId(), requirements == null ? new ArrayList<>() : new ArrayList<>(requirements));
    }

    /** Drops the loaded requirements, so the next read asks the backend again. */
    public synchronized void reset() {
        requirements = null;
    }

    /** The picks of the previous car class go with the client to the new one, unless it has its own. */
    public synchronized void onCrewTypeChanged(CrewType oldType, CrewType newType) {
        List<Requirement> picked = selected.get(oldType.getId());
        if (picked != null && !selected.containsKey(newType.getId())) {
            selected.put(newType.getId(), new ArrayList<>(picked));
        }
    }

    /** The backend gave requirements to pick from (as last loaded). */
    public synchronized boolean isRequirementsEnabled() {
        return requirements != null && !requirements.isEmpty();
    }

    /** Requirements are picked for the selected car class. */
    public boolean hasSelected() {
        return !getSelectedFor(CrewTypesProvider.getInstance().getSelectedCrewType()).isEmpty();
    }
}
