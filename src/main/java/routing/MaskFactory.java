package routing;

import app.mask.slots.Slot;

/**
 * A mask made of slots, holding the characters the user typed into its digit or free slots.
 * toString() shows them with the hard-coded characters between them, up to the last one typed.
 * A mask that ends in a free slot repeats that slot for as long as input lasts.
 */
public class MaskFactory implements RouteResult {
    private final Slot[] slots;
    /** The user's characters, one for each filled slot that is not hard-coded, in order. */
    private final StringBuilder input;

    private MaskFactory(Slot[] slots) {
        this.slots = slots.clone();
        this.input = new StringBuilder();
    }

    public MaskFactory(MaskFactory mask) {
        this.slots = mask.slots;
        this.input = new StringBuilder(mask.input);
    }

    public static MaskFactory create(Slot[] slots) {
        return new MaskFactory(slots);
    }

    @Override
    public int insertFront(CharSequence text) {
        return replace(0, 0, text);
    }

    @Override
    public int replace(int position, int count, CharSequence text) {
        int shown = toString().length();
        int start = Math.min(position, shown);
        int from = inputCount(start);
        int to = inputCount(Math.min(position + count, shown));
        if (text.length() == 0 && count > 0 && from == to && from > 0) {
            // Only hard-coded characters were removed: remove the user's character before them.
            from--;
            while (inputCount(start) > from) {
                start--;
            }
        }
        String tail = input.substring(to);
        input.setLength(from);
        int cursor = place(start, text, true);
        place(cursor, tail, false);
        return Math.min(cursor, toString().length());
    }

    /**
     * Puts each character of text in the next slot from slot s that accepts it, skipping
     * hard-coded slots; a character equal to a skipped hard-coded one takes that slot instead when
     * matchHardcoded. Characters that no slot accepts are dropped. Returns the slot after the last
     * one taken.
     */
    private int place(int s, CharSequence text, boolean matchHardcoded) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (Slot slot = slotAt(s); slot != null; slot = slotAt(++s)) {
                if (!slot.isHardcoded()) {
                    if (slot.accepts(c)) {
                        input.append(c);
                        s++;
                    }
                    break;
                }
                if (matchHardcoded && slot.getValue() == c) {
                    s++;
                    break;
                }
            }
        }
        return s;
    }

    private Slot slotAt(int s) {
        if (s < slots.length) {
            return slots[s];
        }
        Slot last = slots.length > 0 ? slots[slots.length - 1] : null;
        return last != null && last.isFree() ? last : null;
    }

    /** The number of slots before position that hold the user's characters. */
    private int inputCount(int position) {
        int count = 0;
        for (int s = 0; s < position; s++) {
            if (!slotAt(s).isHardcoded()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        int k = 0;
        for (int s = 0; k < input.length(); s++) {
            Slot slot = slotAt(s);
            text.append(slot.isHardcoded() ? slot.getValue() : input.charAt(k++));
        }
        return text.toString();
    }
}
