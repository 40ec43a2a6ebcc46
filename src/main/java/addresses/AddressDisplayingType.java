package addresses;

/** Which address of the order an address row shows. */
public enum AddressDisplayingType {
    DEPARTURE,
    ARRIVAL,
    /** An address offered in a suggestions list. */
    SUGGESTED
}
