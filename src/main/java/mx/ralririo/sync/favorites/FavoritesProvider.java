/*
 * Read-only provider over the user_favorites table. query picks a deleted_at filter from the URI's
 * path and runs it, together with the caller's selection, on the readable database of the
 * StorageHelper made in onCreate. insert, delete and update change nothing.
 */
package mx.ralririo.sync.favorites;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import mx.ralririo.core.db.StorageHelper;

/**
 * Gives the sync adapter the user_favorites rows: /favorites the ones not deleted, /deleted the
 * deleted ones, narrowed by the selection the adapter passes.
 */
public class FavoritesProvider extends ContentProvider {
    private static final String AUTHORITY = "mx.ralririo.android.favorites";
    private static final int FAVORITES = 1;
    private static final int DELETED = 2;
    /**
     * match returns NO_MATCH for any other path, and query turns that into a null cursor.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, "favorites", FAVORITES);
        sUriMatcher.addURI(AUTHORITY, "deleted", DELETED);
    }

    private StorageHelper mStorageHelper;

    @Override
    public boolean onCreate() {
        mStorageHelper = new StorageHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("user_favorites");
        switch (sUriMatcher.match(uri)) {
            case FAVORITES:
                // appendWhere is ANDed with the caller's selection, so selection "source=?" on
                // /deleted runs as (deleted_at>0) AND (source=?).
                builder.appendWhere("deleted_at=0");
                break;
            case DELETED:
                builder.appendWhere("deleted_at>0");
                break;
            default:
                return null;
        }
        // There is no group by or having; the projection, selection arguments and sort order pass
        // through unchanged.
        return builder.query(mStorageHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not offered: insert gives no row URI, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
