/*
 * Deletes cache files whose last write is more than seven days old, walking subfolders recursively
 * and leaving the folders themselves in place.
 */
package cache;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** Removes the files of the app's cache folder that were not written for a week. */
public class CacheCleaner {
    private static final long MAX_AGE = TimeUnit.DAYS.toMillis(7);
    private static final CacheCleaner instance = new CacheCleaner();

    public static CacheCleaner getInstance() {
        return instance;
    }

    public Completable cleanUp() {
        // The cutoff is computed when the Completable runs, not when cleanUp is called.
        return Completable.fromAction(() -> clean(TaxophoneApplication.instance().getCacheDir(), System.currentTimeMillis() - MAX_AGE));
    }

    private static void clean(File dir, long before) {
        File[] files = dir.listFiles();
        // listFiles gives null for a path that is not a readable directory, so that folder is
        // skipped.
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) clean(file, before);
            else if (file.lastModified() < before) file.delete();
        }
    }
}
