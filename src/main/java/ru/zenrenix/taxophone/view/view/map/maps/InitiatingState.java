package ru.zenrenix.taxophone.view.view.map.maps;

/** Whether the map has placed its markers and camera for the first time yet. */
public enum InitiatingState {
    FIRST_INITIATING,
    AFTER_FIRST_INITIATING
}
