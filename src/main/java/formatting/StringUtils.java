/*
 * Two text helpers: repeating a string a number of times, and comparing two texts with nulls
 * allowed and optional case folding.
 */
package formatting;

import android.text.TextUtils;

public final class StringUtils {
    private StringUtils() {
    }

    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        // repeat("ab", 3) gives "ababab"; a count of 0 or less gives an empty result.
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    public static boolean equals(CharSequence first, CharSequence second, boolean ignoreCase) {
        // Two nulls are equal; a null never equals a non-null.
        if (first == null || second == null) {
            return first == second;
        }
        return ignoreCase ? first.toString().equalsIgnoreCase(second.toString()) : TextUtils.equals(first, second);
    }
}
