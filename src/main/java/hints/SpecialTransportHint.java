package hints;

/** Hints the menu shows while special transport is being ordered. */
public enum SpecialTransportHint {
    /** Some special-transport crew types are available: pick one of them. */
    SELECTING_AVAILABLE_SPECIAL_TRANSPORT
}
