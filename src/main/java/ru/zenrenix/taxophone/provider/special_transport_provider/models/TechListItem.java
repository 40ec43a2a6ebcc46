package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/** One requested special-transport unit: its crew type, whether a car is free, its own window. */
public class TechListItem {
    public CrewType crewType;
    public boolean available;
    /** The unit's own start and finish; null takes the order's time and work type's hours. */
    public Date startTime;
    public Date finishTime;

    public TechListItem(CrewType crewType) {
        this.crewType = crewType;
    }
}
