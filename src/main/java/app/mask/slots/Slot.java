package app.mask.slots;

/** One position of a mask: a hard-coded character, or a place for one typed digit or any character. */
public final class Slot {
    private static final char DIGIT = 0;
    private static final char ANY = 1;

    /** The hard-coded character, or DIGIT or ANY for a slot the user fills. */
    private final char value;

    private Slot(char value) {
        this.value = value;
    }

    public static Slot digit() {
        return new Slot(DIGIT);
    }

    public static Slot any() {
        return new Slot(ANY);
    }

    public static Slot hardcoded(char value) {
        return new Slot(value);
    }

    public boolean isHardcoded() {
        return value != DIGIT && value != ANY;
    }

    public boolean isFree() {
        return value == ANY;
    }

    public char getValue() {
        return value;
    }

    /** Whether the user's character c may stand in this slot. */
    public boolean accepts(char c) {
        return value == ANY || value == DIGIT && Character.isDigit(c);
    }
}
