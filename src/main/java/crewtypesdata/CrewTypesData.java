/*
 * Holds the crew types that Gson reads from the crew_groups key; getCrewTypes returns a new empty
 * list when that value came in null, so callers can loop over it without a check.
 */
package crewtypesdata;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The "data" of the backend's getCrewGroups answer.
 */
public class CrewTypesData {
    @SerializedName("crew_groups")
    private List<CrewType> crewTypes = new ArrayList<>();

    public List<CrewType> getCrewTypes() {
        return crewTypes != null ? crewTypes : new ArrayList<>();
    }
}
