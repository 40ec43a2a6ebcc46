package app.mask.parser;

import app.mask.slots.Slot;

/** Reads a pattern such as "+7 (___) ___-__-__": each underscore is a digit slot, any other character is hard-coded. */
public class UnderscoreDigitSlotsParser {
    public Slot[] parse(String pattern) {
        Slot[] slots = new Slot[pattern.length()];
        for (int i = 0; i < slots.length; i++) {
            char c = pattern.charAt(i);
            slots[i] = c == '_' ? Slot.digit() : Slot.hardcoded(c);
        }
        return slots;
    }
}
