/*
 * Stores anime records in a SQLite table and implements the hooks SQLiteRepository declares:
 * column mapping, id, table name and projection. One repository is shared through a weak
 * reference. Each call to get also refreshes a static list of sync accounts, and the first
 * account's name scopes favorite and rating lookups. Rows are matched by numeric id or by source,
 * and a lookup can rewrite a changed source across both the anime and episode tables. getSearch
 * turns title or source matches into a suggestion cursor, taking cover icons from the app's image
 * disk cache.
 */
package mx.ralririo.core.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;

public class AnimeRepository extends SQLiteRepository<AnimeInfo> {
    /**
     * Held weakly so the repository can be reclaimed once no caller keeps it; the next get then
     * builds a fresh one.
     */
    private static WeakReference<AnimeRepository> sInstanceRef = null;

    static private final String TABLE_ANIMES = "animes";
    static private final String TABLE_EPISODES = "episodes";
    static private final String TABLE_USER_RATED = "user_rated";
    static private final String TABLE_USER_FAVORITES = "user_favorites";

    /**
     * Order matters: toContentValues and fromCursor address columns by index into this array, from
     * 0 for id to 5 for status.
     */
    static private final String[] PROJECTION = {
        "id", "title", "image", "source", "synopsis", "status"
    };

    private static Account[] userAccount = null;

    public static AnimeRepository get(Context c) {
        AnimeRepository instance = sInstanceRef != null ? sInstanceRef.get() : null;

        if( instance == null ){
            instance = new AnimeRepository(c);
            sInstanceRef = new WeakReference<AnimeRepository>(instance);
        }

        // This runs on every call, not only the first, so get(AnimeInfo) sees the sync accounts as
        // of the latest repository lookup.
        userAccount = AccountManager.get(c).getAccountsByType("mx.ralririo.android.SYNC");

        return instance;
    }

    private AnimeRepository(Context c) {
        super(c);
    }

    @Override
    protected void toContentValues(AnimeInfo obj, ContentValues out) {
        out.put(PROJECTION[0], obj.id);
        out.put(PROJECTION[1], obj.title);
        out.put(PROJECTION[2], obj.image);
        out.put(PROJECTION[3], obj.source);
        out.put(PROJECTION[4], obj.synopsis);
        out.put(PROJECTION[5], obj.status);
    }

    @Override
    protected Object getId(AnimeInfo obj) { return obj.id; }

    @Override
    protected String getTableName() { return TABLE_ANIMES; }

    @Override
    protected String[] getProjection() { return PROJECTION; }

    @Override
    protected AnimeInfo fromCursor(Cursor c) {
        // Columns are read by name, so the cursor must include all six PROJECTION columns; id is
        // read as an int.
        return new AnimeInfo(
            c.getInt(c.getColumnIndex(PROJECTION[0])),
            c.getString(c.getColumnIndex(PROJECTION[1])),
            c.getString(c.getColumnIndex(PROJECTION[2])),
            c.getString(c.getColumnIndex(PROJECTION[3])),
            c.getString(c.getColumnIndex(PROJECTION[4])),
            c.getString(c.getColumnIndex(PROJECTION[5]))
            );
    }

    /**
     * Insert-only. It looks up the id first and returns false without writing when that id already
     * exists. Otherwise it returns true only when insert yields a positive row id, since insert
     * returns -1 on failure.
     */
    @Override
    public boolean add(AnimeInfo obj) {
        SQLiteDatabase mDB = mStorageHelper.getWritableDatabase();
        Cursor c = mDB.query(
                getTableName(),
                null, //all
                " id=?",
                new String[]{ String.valueOf(obj.id) },
                null, null, null
        );
        if (c.getCount() == 0) {
            c.close();
            ContentValues v = new ContentValues();

            toContentValues(obj, v);

            long ret = mStorageHelper.getWritableDatabase().insert(getTableName(), null, v);

            if (ret <= 0) {
                return false;
            } else {
                return true;
            }
        }
        c.close();
        return false;
    }

    /**
     * Writes the full summary, including columns beyond PROJECTION such as episodes, rating and
     * genres. A row is updated only when exactly one row matches the id or the source. With no
     * match, or with two matches (one by id and another by source), a new row is inserted instead.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean addOrUpdate(AnimeSummary anime){
        ContentValues v = new ContentValues();
        v.put("id", anime.id);
        v.put("title", anime.title);
        v.put("source", anime.source);
        v.put("image", anime.image);
        v.put("status", anime.status);
        v.put("synopsis", anime.synopsis);
        v.put("episodes", anime.episodes);
        v.put("rating", anime.rating);
        v.put("type", anime.type);
        v.put("genres", anime.genres);
        v.put("premiere_at", anime.premerieAt);
        v.put("finished_at", anime.finishedAt);
        v.put("last_update", anime.lastUpdate);
        v.put("duration", anime.duration);

        SQLiteDatabase mDB = mStorageHelper.getWritableDatabase();
        Cursor c = mDB.query(
            getTableName(),
            null, //all
            "id=? OR source=?",
            new String[]{
                String.valueOf(anime.id), anime.source
            },
            null, null, null
        );

        // The update uses the same id-or-source filter, so the single matched row is the one
        // changed; the result is true when at least one row changed.
        if (c.getCount() == 1) {
            c.close();
            //update record in db.
            return mStorageHelper.getWritableDatabase().update(
                    getTableName(),
                    v,
                    "id=? OR source=?",
                    new String[]{String.valueOf(anime.id), anime.source}
            ) > 0;
        } else {
            c.close();
            return mStorageHelper.getWritableDatabase().insert(getTableName(), null, v) > 0;
        }
    }

    /**
     * Builds a detail summary from a row matching the id or the source, then adds the per-user
     * state. It returns null when nothing matches; in that case the favorite and rating queries
     * still run, but their results are not applied.
     */
    public AnimeSummary get(AnimeInfo animeinfo) {
        Cursor c = mStorageHelper.getWritableDatabase().query(
            getTableName(),
            null, //all
            " id=? OR source=?",
            new String[]{ String.valueOf(animeinfo.id), animeinfo.source },
            null, null, null
        );

        AnimeSummary res = null;

        if (c.getCount() != 0) {
            res = new AnimeSummary(animeinfo);
            // If both an id match and a source match exist, only the first row is used.
            c.moveToFirst();

            res.id = c.getInt(c.getColumnIndex("id"));
            res.title = c.getString(c.getColumnIndex("title"));

            String s = c.getString(c.getColumnIndex("source"));
            // animeinfo.source must be non-null, since contentEquals is called on it. When the
            // stored source differs, the anime row is rewritten by id, and then every episode
            // still carrying the old source moves to the new one. The episode update runs only if
            // the anime update changed a row.
            if (animeinfo.source.contentEquals(s)) {
                res.source = s;
            }else{
                //Anime source has changed, update it!
                ContentValues v = new ContentValues();
                v.put("source", animeinfo.source);

                //update anime data...
                int ret = mStorageHelper.getWritableDatabase().update(
                    getTableName(),
                    v,
                    "id=?",
                    new String[]{ String.valueOf(res.id) }
                );
                if (ret > 0) {
                    //and its episodes
                    ret = mStorageHelper.getWritableDatabase().update(
                        TABLE_EPISODES,
                        v,
                        "source=?",
                        new String[]{ s }
                    );
                }
                // The caller's source is returned even if neither update changed anything.
                res.source = animeinfo.source;
            }

            res.type = c.getString(c.getColumnIndex("type"));
            res.image = c.getString(c.getColumnIndex("image"));
            res.synopsis = c.getString(c.getColumnIndex("synopsis"));
            res.status = c.getString(c.getColumnIndex("status"));
            res.episodes = c.getInt(c.getColumnIndex("episodes"));
            res.duration = c.getInt(c.getColumnIndex("duration"));
            res.genres = c.getString(c.getColumnIndex("genres"));
            res.premerieAt = c.getString(c.getColumnIndex("premiere_at"));
            res.finishedAt = c.getString(c.getColumnIndex("finished_at"));
            res.rating = c.getFloat(c.getColumnIndex("rating"));
            res.lastUpdate = c.getInt(c.getColumnIndex("last_update"));
        }
        c.close();

        // With no sync account, an empty name is used as the user filter.
        String user = userAccount.length > 0 ? userAccount[0].name : "";

        //Check if the anime is a favorite of user...
        c = mStorageHelper.getWritableDatabase().query(
            TABLE_USER_FAVORITES,
            null, //all
            "animeid=? AND user_account=? AND deleted_at=0",
            new String[]{String.valueOf(animeinfo.id), user},
            null, null, null
        );

        // Rows with a nonzero deleted_at count as removed; any remaining row marks the anime as a
        // favorite.
        if (c.getCount() != 0 && res != null) {
            res.isFavorite = true;
        }
        c.close();

        //Check if the user has rated this anime ...
        c = mStorageHelper.getWritableDatabase().query(
            TABLE_USER_RATED,
            null, //all
            "animeid=? AND user_account=? AND deleted_at=0",
            new String[]{String.valueOf(animeinfo.id), user},
            null, null, null
        );

        // Only the score of the first live rating row is taken.
        if (c.getCount() != 0 && res != null) {
            c.moveToFirst();
            res.myRate = c.getInt(c.getColumnIndex("score"));
        }
        c.close();

        return res;
    }

    /**
     * Returns null when no row has the id, and also when the query or fromCursor throws.
     */
    public AnimeInfo getById(int id) {
        try{
            Cursor c = mStorageHelper.getWritableDatabase().query(
                getTableName(),
                null, //all
                " id=?",
                new String[]{ String.valueOf(id) },
                null, null, null
            );

            try {
                if (c.moveToFirst()) {
                    return fromCursor(c);
                } else {
                    return null;
                }
            } finally{
                if (c != null) c.close();
            }
        } catch (Exception e){
            return null;
        }
    }

    //Return the results of the search.
    public Cursor getSearch(String query, String limit) {
        // Columns follow SearchManager's suggestion layout: _id, an icon URI, the display text and
        // the id passed as intent data. For example, the query "ONE PIECE" becomes the pattern
        // "%ONE%PIECE%", so each space matches any run of characters. Results are grouped by
        // source, giving one row per distinct source. A null limit leaves the result unbounded,
        // and any exception while querying or building rows returns null.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id", SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        });

        Cursor c;
        try {
            c = mStorageHelper.getWritableDatabase().query(
                    getTableName(),
                    new String[]{"id", "title", "image"},
                    "title LIKE ? OR source LIKE ?",
                    new String[]{"%" + query.replace(" ", "%") + "%", "%" + query.replace(" ", "%") + "%"},
                    "source",
                    null, null,
                    limit
            );
        } catch (Exception e) {
            return null;
        }

        try {
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(c.getColumnIndex("id"));
                    String title = c.getString(c.getColumnIndex("title"));
                    String img = c.getString(c.getColumnIndex("image"));

                    // Defaults to the bundled error image, which is used when the row has no image
                    // URL or caching fails.
                    Uri cover_uri = Uri.parse("android.resource://" + NekoPage.getAppContext().getPackageName() + "/" + R.drawable.errorimag);

                    if (img != null && !img.contentEquals("")) {
                        // Looks up the cache file for the image URL. If that file is unreadable,
                        // loadImageSync blocks until the image is fetched, and the image is saved
                        // so the file URI points at the newly written file.
                        File f = NekoPage.getImageLoader().getDiskCache().get(img);

                        //Cache the image.
                        if (!f.canRead()) {
                            try {
                                NekoPage.getImageLoader().getDiskCache().save(
                                        img,
                                        NekoPage.getImageLoader().loadImageSync(img)
                                );
                                cover_uri = Uri.parse("file://" + f.toString());
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                cover_uri = Uri.parse("android.resource://" + NekoPage.getAppContext().getPackageName() + "/" + R.drawable.errorimag);
                            }
                        } else {
                            cover_uri = Uri.parse("file://" + f.toString());
                        }
                    }

                    // The id fills both _id and the intent data id, so a chosen suggestion carries
                    // the anime id.
                    cursor.addRow(new Object[]{ id, cover_uri, title, id });

                } while (c.moveToNext());

                c.close();
            }
        } catch (Exception e) {
            return null;
        } finally{
            // This also closes the cursor on the empty-result and exception paths.
            if (c != null) c.close();
        }

        return cursor;
    }
}
