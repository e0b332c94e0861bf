/*
 * Creates and migrates the SQLite database used by the repositories: shared animes and episodes
 * tables plus three per-account tables that point into them. Android calls onCreate for a new
 * database file, which builds every table at version 3 in one transaction. It calls onUpgrade when
 * an older file is opened, which runs each step whose version lies in the gap. The user tables
 * mark removal with a deleted_at time instead of deleting rows, and their created_at defaults to
 * Unix seconds.
 */
package mx.ralririo.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "NekoStorage";
    /**
     * Raising this makes Android call onUpgrade with the old and new numbers on the next open. A
     * new step must then be added there, and onCreate must build the same schema directly, because
     * new databases skip onUpgrade.
     */
    private static final int DATABASE_VERSION = 3;

    private static final String TABLE_ANIMES = "animes";
    private static final String TABLE_EPISODES = "episodes";
    private static final String TABLE_USER_FAVORITES = "user_favorites";
    private static final String TABLE_USER_EPISODES = "user_episodes";
    private static final String TABLE_USER_RATED = "user_rated";

    public StorageHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failure in any CREATE rolls back all of them, so no half-built schema is left behind.
        // setTransactionSuccessful must come after the last statement, or endTransaction discards
        // the work.
        db.beginTransaction();
        try {
            // id is INTEGER PRIMARY KEY without AUTOINCREMENT, so an id given on insert is stored
            // as the key. created_at is filled with Unix seconds by strftime('%s','now') when no
            // value is given.
            db.execSQL(
                    "CREATE TABLE " + TABLE_ANIMES + " (" +
                            "id" + " INTEGER PRIMARY KEY," +
                            "title" + " TEXT NOT NULL," +
                            "source" + " TEXT NOT NULL," +
                            "type" + " TEXT," +
                            "image" + " TEXT NOT NULL," +
                            "episodes" + " INTEGER DEFAULT 0," +
                            "duration" + " INTEGER DEFAULT 0," +
                            "synopsis" + " TEXT," +
                            "status" + " TEXT," +
                            "genres" + " TEXT," +
                            "premiere_at" + " TEXT DEFAULT 0," +
                            "finished_at" + " TEXT DEFAULT 0," +
                            "rating" + " REAL," +
                            "created_at" + " INTEGER DEFAULT (strftime('%s','now'))," +
                            "last_update" + " INTEGER DEFAULT 0" +
                            ");");

            db.execSQL(
                    "CREATE TABLE " + TABLE_EPISODES + " (" +
                    "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "title" + " TEXT NOT NULL," +
                    "source" + " TEXT NOT NULL," +
                    "number" + " INTEGER NOT NULL," +
                    "image" + " TEXT NOT NULL," +
                    "created_at" + " INTEGER DEFAULT (strftime('%s','now'))" +
                    ");");

            // These are per-account rows: user_account holds the account name, and deleted_at
            // stays 0 while the entry is active, the same pattern user_rated follows.
            db.execSQL(
                    "CREATE TABLE " + TABLE_USER_FAVORITES + " (" +
                    "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "animeid" + " INTEGER REFERENCES " + TABLE_ANIMES + "(" + "id" + ") NOT NULL," +
                    "user_account" + " TEXT NOT NULL," +
                    "deleted_at" + " INTEGER DEFAULT 0," +
                    "created_at" + " INTEGER DEFAULT (strftime('%s','now'))" +
                    ");");

            // Tracks each account's playback state for a single episode, keyed to episodes.id
            // rather than to an anime.
            db.execSQL(
                    "CREATE TABLE " + TABLE_USER_EPISODES + " (" +
                    "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "episodeid" + " INTEGER REFERENCES " + TABLE_EPISODES + "(" + "id" + ") NOT NULL," +
                    "user_account" + " TEXT NOT NULL," +
                    "play_position" + " INTEGER DEFAULT 0," +
                    "duration" + " INTEGER DEFAULT 0," +
                    "is_viewed" + " BOOLEAN DEFAULT 0," +
                    "status" + " INTEGER DEFAULT 0," +
                    "path" + " TEXT," +
                    "access_at" + " INTEGER DEFAULT (strftime('%s','now'))," +
                    "download_at" + " INTEGER DEFAULT 0," +
                    "deleted_at" + " INTEGER DEFAULT 0," +
                    "created_at" + " INTEGER DEFAULT (strftime('%s','now'))" +
                    ");");

            // score is NOT NULL, so every insert must supply one. This definition must stay the
            // same as the one in the version 2 step of onUpgrade.
            db.execSQL(
                    "CREATE TABLE " + TABLE_USER_RATED + " (" +
                            "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "animeid" + " INTEGER REFERENCES " + TABLE_ANIMES + "(" + "id" + ") NOT NULL," +
                            "user_account" + " TEXT NOT NULL," +
                            "score" + " INTEGER NOT NULL," +
                            "deleted_at" + " INTEGER DEFAULT 0," +
                            "created_at" + " INTEGER DEFAULT (strftime('%s','now'))" +
                            ");");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch takes the database one version up; they run in turn from oldVersion.
            if(oldVersion < 2 && newVersion >= 2){
                // IF NOT EXISTS keeps this step harmless when user_rated is already present.
                db.beginTransaction();
                try {
                    db.execSQL(
                            "CREATE TABLE IF NOT EXISTS " + TABLE_USER_RATED + " (" +
                                    "id" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                    "animeid" + " INTEGER REFERENCES " + TABLE_ANIMES + "(" + "id" + ") NOT NULL," +
                                    "user_account" + " TEXT NOT NULL," +
                                    "score" + " INTEGER NOT NULL," +
                                    "deleted_at" + " INTEGER DEFAULT 0," +
                                    "created_at" + " INTEGER DEFAULT (strftime('%s','now'))" +
                                    ");");

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            // SQLite cannot change a column's definition in place, so animes is rebuilt: renamed
            // to tmp, recreated with the current definition, filled from tmp, and then tmp is
            // dropped. For example, an upgrade from 1 to 3 runs the user_rated step first and then
            // this rebuild, while an upgrade from 2 to 3 runs only this one.
            if (oldVersion < 3 && newVersion >= 3){
                db.beginTransaction();
                try {
                    db.execSQL(
                            "ALTER TABLE "+ TABLE_ANIMES + " RENAME TO tmp;");

                    db.execSQL(
                            "CREATE TABLE " + TABLE_ANIMES + " (" +
                                    "id" + " INTEGER PRIMARY KEY," +
                                    "title" + " TEXT NOT NULL," +
                                    "source" + " TEXT NOT NULL," +
                                    "type" + " TEXT," +
                                    "image" + " TEXT NOT NULL," +
                                    "episodes" + " INTEGER DEFAULT 0," +
                                    "duration" + " INTEGER DEFAULT 0," +
                                    "synopsis" + " TEXT," +
                                    "status" + " TEXT," +
                                    "genres" + " TEXT," +
                                    "premiere_at" + " TEXT DEFAULT 0," +
                                    "finished_at" + " TEXT DEFAULT 0," +
                                    "rating" + " REAL," +
                                    "created_at" + " INTEGER DEFAULT (strftime('%s','now'))," +
                                    "last_update" + " INTEGER DEFAULT 0" +
                                    ");");

                    // Columns are named on both sides, so the copy relies on tmp having all
                    // fifteen of them. Ids are copied unchanged, so values in the animeid columns
                    // still match.
                    db.execSQL(
                            "INSERT INTO " + TABLE_ANIMES + "(" +
                                    "id" + ","+
                                    "title" + ","+
                                    "source" + ","+
                                    "type" + ","+
                                    "image" + ","+
                                    "episodes" + ","+
                                    "duration" + ","+
                                    "synopsis" + ","+
                                    "status" + ","+
                                    "genres" + ","+
                                    "premiere_at" + ","+
                                    "finished_at" + ","+
                                    "rating" + ","+
                                    "created_at" + ","+
                                    "last_update" +
                                    ")" +
                                    " SELECT " +
                                    "id" + ","+
                                    "title" + ","+
                                    "source" + ","+
                                    "type" + ","+
                                    "image" + ","+
                                    "episodes" + ","+
                                    "duration" + ","+
                                    "synopsis" + ","+
                                    "status" + ","+
                                    "genres" + ","+
                                    "premiere_at" + ","+
                                    "finished_at" + ","+
                                    "rating" + ","+
                                    "created_at" + ","+
                                    "last_update" +
                                    " FROM tmp;");
                    // tmp is dropped only after the copy and inside the same transaction, so a
                    // failure at any step restores the old animes table.
                    db.execSQL("DROP TABLE tmp;");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the open database handles when the helper is garbage collected, then lets the
        // superclass finish.
        close();
        super.finalize();
    }
}
