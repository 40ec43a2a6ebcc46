package app.mask;

import app.route.BaseRouteController;

/** Hears a mask watcher's edits. */
public interface MaskListener {
    /**
     * Called after the user's edit with the field's text as the user left it and the formatted
     * text about to replace it. Returning true keeps the user's text unformatted.
     */
    boolean beforeFormatting(String oldValue, String newValue);

    /** Called with the formatted text once it stands in the field. */
    void afterTextChanged(BaseRouteController formatter, String newFormattedText);
}
