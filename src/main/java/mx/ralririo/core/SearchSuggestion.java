/*
 * Serves search suggestions as a content provider. query takes the typed text from the last path
 * segment of the request URI, plus an optional row limit, and passes both to the shared
 * AnimeRepository. It returns the repository's cursor unchanged. Writes are ignored and report
 * nothing changed.
 */
package mx.ralririo.core;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import mx.ralririo.core.db.AnimeRepository;

public class SearchSuggestion extends ContentProvider {
    private AnimeRepository mAnimeRepository = null;

    @Override
    public boolean onCreate() {
        mAnimeRepository = AnimeRepository.get(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The text is upper-cased before matching, and a missing limit parameter reaches getSearch
        // as null.
        String query = uri.getLastPathSegment().toUpperCase();
        String limit = uri.getQueryParameter( SearchManager.SUGGEST_PARAMETER_LIMIT );
        return mAnimeRepository.getSearch(query, limit);
    }

}
