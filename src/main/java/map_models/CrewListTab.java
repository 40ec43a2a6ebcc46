package map_models;

/** Which list of free crews the map shows: the nearest, the best rated or the client's favourites. */
public enum CrewListTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
