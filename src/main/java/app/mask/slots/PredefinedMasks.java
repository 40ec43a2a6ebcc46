package app.mask.slots;

public final class PredefinedMasks {
    /** One free slot: a mask that ends in a free slot takes input of any length, unformatted. */
    public static final Slot[] SINGLE_SLOT = {Slot.any()};

    private PredefinedMasks() {
    }
}
