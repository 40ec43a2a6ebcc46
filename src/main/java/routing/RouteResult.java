package routing;

/** A mask holding the user's characters; toString() gives them formatted. */
public interface RouteResult {
    /** Puts text before the characters already held and returns the new cursor position. */
    int insertFront(CharSequence text);

    /**
     * Replaces count characters of the formatted text at position with text and returns the new
     * cursor position. Removing only hard-coded characters removes the user's character before them.
     */
    int replace(int position, int count, CharSequence text);
}
