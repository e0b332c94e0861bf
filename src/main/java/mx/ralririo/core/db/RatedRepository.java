/*
 * Stores the signed-in user's rated anime in the user_rated table and reads them back joined with
 * their rows in animes. get hands out one shared instance and refreshes the static account list on
 * every call. getAll, add and remove all key their rows on the first account's name, so get must
 * run before them. remove only stamps deleted_at, add clears it again or inserts a new row, and
 * getAll lists only rows whose deleted_at is still 0.
 */
package mx.ralririo.core.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.Date;

import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;

public class RatedRepository extends SQLiteRepository<AnimeInfo> {

    private static final String TABLE_USER_RATED = "user_rated";
    private static final String TABLE_ANIMES = "animes";

    /**
     * Column order matters: toContentValues maps these by index, from 0 for id through 5 for
     * status, and getProjection hands this same array to the base class.
     */
    private static final String[] PROJECTION = {"id", "title", "image", "source", "synopsis", "status"};

    // Singleton.
    private static WeakReference<RatedRepository> sInstanceRef;
    /**
     * Replaced on every call to get. Because it is static, every instance and caller shares the
     * latest lookup, and the repository methods read only element 0.
     */
    private static Account []userAccount;
    /**
     * The weak reference lets the repository be collected once nothing else holds it, and the next
     * call then builds a new one. Callers should not rely on getting the same object each time.
     */
    public static RatedRepository get(Context context) {
        RatedRepository repository = null;
        if (sInstanceRef != null) {
            repository = sInstanceRef.get();
        }
        if (repository == null) {
            repository = new RatedRepository(context);
            sInstanceRef = new WeakReference<>(repository);
        }
        AccountManager manager = AccountManager.get(context);
        // The account lookup sits outside the null check, so it runs even when the cached
        // repository is reused and picks up accounts added or removed since the last call.
        userAccount = manager.getAccountsByType("mx.ralririo.android.SYNC");
        return repository;
    }

    private RatedRepository(Context context) {
        super(context);
    }

    @Override
    protected void toContentValues(AnimeInfo animeInfo,
                                      ContentValues values) {
        values.put(PROJECTION[0], animeInfo.id);
        values.put(PROJECTION[1], animeInfo.title);
        values.put(PROJECTION[2], animeInfo.image);
        values.put(PROJECTION[3], animeInfo.source);
        values.put(PROJECTION[4], animeInfo.synopsis);
        values.put(PROJECTION[5], animeInfo.status);
    }

    @Override
    protected Object getId(AnimeInfo animeInfo) {
        return animeInfo.id;
    }

    @Override
    protected String getTableName() {
        return TABLE_USER_RATED;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected AnimeInfo fromCursor(Cursor cursor) {
        // Columns are looked up by name rather than by position, so this works on the animes.*
        // rows returned by getAll, whose column order differs from PROJECTION.
        return  new AnimeInfo(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("image")),
                cursor.getString(cursor.getColumnIndex("source")),
                cursor.getString(cursor.getColumnIndex("synopsis")),
                cursor.getString(cursor.getColumnIndex("status")));
    }

    public AnimesList getAll(){
        // Joins each rating to its anime on animes.id = user_rated.animeid and returns only the
        // animes columns, so the list holds anime rows and not the score. The account name is
        // bound to ? rather than pasted into the SQL, and the newest rating comes first by
        // created_at.
        String selectQuery = "SELECT " + TABLE_ANIMES + ".* FROM " +
                TABLE_USER_RATED +
                " JOIN " +
                TABLE_ANIMES +
                " ON " +
                TABLE_ANIMES +
                "." +
                "id" +
                "=" +
                TABLE_USER_RATED +
                "." +
                "animeid" +
                " WHERE " +
                TABLE_USER_RATED +
                "." +
                "user_account" +
                "=?" +
                " AND " +
                TABLE_USER_RATED +
                "." +
                "deleted_at" +
                "=0" +
                " ORDER BY " +
                TABLE_USER_RATED +
                "." +
                "created_at" +
                " DESC";

        AnimesList result = AnimesList.empty();
        // Any exception while opening or reading is swallowed, and whatever was added to result so
        // far is returned. Callers therefore get an empty or partial list instead of an error.
        try {
            SQLiteDatabase database = mStorageHelper.getReadableDatabase();
            Cursor cursor = database.rawQuery(selectQuery, new String[]{userAccount[0].name});
            try {
                // moveToFirst returns false when there are zero rows, which ends early with the
                // empty list. The do-while then reads the first row before advancing.
                if (!cursor.moveToFirst()) {
                    return result;
                }
                do {
                    result.add(fromCursor(cursor));
                } while (cursor.moveToNext());
                return result;
            } finally {
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public boolean remove(AnimeSummary anime) {
        SQLiteDatabase database = mStorageHelper.getWritableDatabase();
        String animeId = String.valueOf(anime.id);
        // All columns are selected here only so the matching rows can be counted, and the cursor
        // is closed on both paths before returning.
        Cursor cursor = database.query(TABLE_USER_RATED, null,
                " animeid=? AND user_account=?",
                new String[]{animeId, userAccount[0].name}, null, null, null);
        if (cursor.getCount() != 0) {
            cursor.close();
            ContentValues values = new ContentValues();
            // This is a soft delete: the row stays, and deleted_at gets Unix seconds. For example,
            // 5,250 ms divided by 1000 gives 5, the same unit as the created_at default. getAll
            // then skips the row because the value is no longer 0.
            values.put("deleted_at", new Date().getTime() / 1000);
            // Returns true when at least one row for this anime and account was changed, since
            // update returns the number of rows it touched.
            return mStorageHelper.getWritableDatabase().update(
                    TABLE_USER_RATED,
                    values,
                    " animeid=? AND user_account=?",
                    new String[]{String.valueOf(anime.id), userAccount[0].name}) > 0;
        }
        cursor.close();
        return false;
    }

    public boolean add(AnimeSummary anime) {
        SQLiteDatabase database = mStorageHelper.getWritableDatabase();
        String animeId = String.valueOf(anime.id);
        Cursor cursor = database.query(TABLE_USER_RATED, null,
                " animeid=? AND user_account=?",
                new String[]{animeId, userAccount[0].name}, null, null, null);
        // An existing row, active or soft-deleted, is reused: deleted_at goes back to 0 and the
        // score is overwritten. created_at keeps its first value, so the entry returns to its old
        // place in getAll's order.
        if (cursor.getCount() != 0) {
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("deleted_at", 0);
            values.put("score", anime.myRate);
            return mStorageHelper.getWritableDatabase().update(
                    TABLE_USER_RATED,
                    values,
                    " animeid=? AND user_account=?",
                    new String[]{String.valueOf(anime.id), userAccount[0].name}) > 0;
        } else {
            cursor.close();
            // Only animeid, user_account and score are given; the schema defaults deleted_at to 0
            // and created_at to the current time. insert returns -1 on failure, which the > 0 test
            // turns into false.
            ContentValues values = new ContentValues();
            values.put("animeid", anime.id);
            values.put("user_account", userAccount[0].name);
            values.put("score", anime.myRate);
            return mStorageHelper.getWritableDatabase().insert(
                    TABLE_USER_RATED,
                    null,
                    values) > 0;
        }
    }
}
