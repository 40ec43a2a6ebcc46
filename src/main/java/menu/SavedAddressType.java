package menu;

/** Which address of the order a saved or searched address is for. */
public enum SavedAddressType {
    NONE,
    DEPARTURE,
    DEPARTURE_ENTRANCE_IN_FOCUS,
    ARRIVAL
}
