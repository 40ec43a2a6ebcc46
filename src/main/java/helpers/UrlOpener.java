/*
 * Turns the text into a view intent and starts it; the two-argument open is the same call with no
 * logger.
 */
package helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import logging.AppLogger;

/** Opens a link, or writes to an e-mail address, in the app the system picks. */
public final class UrlOpener {
    private UrlOpener() {
    }

    public static void open(Context context, String url) {
        open(context, url, null);
    }

    public static void open(Context context, String url, @Nullable AppLogger logger) {
        Uri uri = Uri.parse(url.contains("@") && !url.contains(":") ? "mailto:" + url : url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (logger != null) {
                logger.logException(e);
            }
        }
    }
}
