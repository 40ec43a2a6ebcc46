package ru.zenrenix.taxophone.provider.auth_provider.internal;

/**
 * The phone masks the app is given mark a digit with MASK_PLACEHOLDER ("+7 (###) ###-##-##");
 * the mask parser (app.mask.parser.UnderscoreDigitSlotsParser) reads a digit slot as MASK_SLOT.
 */
public final class AuthConstants {
    public static final char MASK_PLACEHOLDER = '#';
    public static final char MASK_SLOT = '_';
    public static final char SLOT_PLACEHOLDER = MASK_SLOT;
    /** A mask's digit placeholder and the slot the parser reads, as the text replace(..) takes. */
    public static final String PHONE_PREFIX = String.valueOf(MASK_PLACEHOLDER);
    public static final String PHONE_PREFIX_REPLACEMENT = String.valueOf(MASK_SLOT);

    private AuthConstants() {
    }
}
