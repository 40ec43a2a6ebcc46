package sorting;

import java.util.Comparator;

import app.crew.Crew;

/** Orders of crews in the lists the client chooses from. */
public class CrewComparators {
    /** The nearest first; at the same distance the lower crew id. */
    public static Comparator<Crew> defaultOrder() {
        return Comparator.comparingDouble(Crew::getDistance).thenComparingInt(Crew::getCrewId);
    }
}
