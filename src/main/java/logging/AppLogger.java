/*
 * Writes every line under one logcat tag, prefixed with the source class's simple name.
 * logException and logError both go to error.
 */
package logging;

import android.util.Log;

/** The app's log: debug lines and errors to logcat. */
public class AppLogger {
    private static final String TAG = "Taxophone";
    private static final AppLogger INSTANCE = new AppLogger();

    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public void debug(Class<?> source, String message) {
        Log.d(TAG, source.getSimpleName() + ": " + message);
    }

    public void debug(Class<?> source, String tag, String message) {
        debug(source, tag + ": " + message);
    }

    public void error(Throwable error) {
        // String.valueOf turns a missing message into "null", so the error and its stack trace are
        // still logged.
        Log.e(TAG, String.valueOf(error.getMessage()), error);
    }

    public void logException(Throwable error) {
        error(error);
    }

    public void logError(Throwable error) {
        error(error);
    }
}
