package html;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ru.zenrenix.taxophone.view.activities.base.OrderActivity;

/** Server HTML made ready for a web view, and links opened outside the app. */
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

    /** Opens the link in the app that shows it; onFailure runs when there is none. */
    public static void openLink(Context context, String url, OrderActivity.Action onFailure) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (onFailure != null) onFailure.run();
        }
    }
}
