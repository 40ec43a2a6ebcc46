package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import io.reactivex.Completable;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.DatabaseFileArchive;
import org.osmdroid.tileprovider.modules.SqlTileWriter;

/**
 * The map tiles kept on disk: osmdroid's tile database in the tile cache folder the OSM map sets.
 * All of them are dropped when the taxi company group changes; the expired ones go in the app's
 * cache clean-up.
 */
public class CacheableTileProvider {

    public static void resetCache() {
        SqlTileWriter writer = new SqlTileWriter();
        writer.purgeCache();
        writer.onDetach();
    }

    public static Completable clearExpiredTiles() {
        return Completable.fromAction(() -> {
            File file = new File(Configuration.getInstance().getOsmdroidTileCache(), SqlTileWriter.DATABASE_FILENAME);
            if (!file.exists()) return;
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try {
                db.delete(DatabaseFileArchive.TABLE, SqlTileWriter.COLUMN_EXPIRES + " < ?",
                        new String[]{String.valueOf(System.currentTimeMillis())});
            } finally {
                db.close();
            }
        });
    }
}
