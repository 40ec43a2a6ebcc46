package html;

/** Server HTML made ready for a web view. */
public final class HtmlUtils {
    private HtmlUtils() {
    }

    /** A bare fragment gets a page around it that fits the screen's width; a whole page stays. */
    public static String prepareHtml(String html) {
        if (html == null) return "";
        if (html.toLowerCase(java.util.Locale.ROOT).contains("<html")) return html;
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + html + "</body></html>";
    }
}
