/*
 * Queues a file download with the system's download manager, which shows a notification while the
 * file downloads and after it finishes, and saves the file in the public Downloads folder.
 */
package helpers;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import logging.AppLogger;

public final class FileUtils {
    private FileUtils() {
    }

    /** Hands the file to the system's downloads, into the Downloads folder under its own name. */
    public static void download(Context context, String url, AppLogger logger) {
        try {
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } catch (RuntimeException e) {
            // A link the download manager cannot take, or an unusable Downloads folder, ends up
            // here as a runtime exception; it is logged, and nothing is downloaded.
            logger.logError(e);
        }
    }
}
