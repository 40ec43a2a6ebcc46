/*
 * Null-safe string helper: nullToEmpty turns null into "" and returns any other string unchanged.
 */
package app.utils;

public final class Strings {
    private Strings() {
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
