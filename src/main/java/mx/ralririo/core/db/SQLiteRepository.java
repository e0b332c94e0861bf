/*
 * Implements the generic Repository operations on a single SQLite table. Writes use the helper's
 * writable database and reads use its readable one. Each single-row operation matches a column
 * named id against the text form of the subclass's getId value, and subclasses turn items into
 * ContentValues and cursor rows back into items.
 */
package mx.ralririo.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the repositories: rows of one table of the NekoStorage database, matched by their id.
 * Subclasses give the table, the projection, the id and the mapping to and from rows.
 */
public abstract class SQLiteRepository<T> implements Repository<T> {
    protected final StorageHelper mStorageHelper;

    protected SQLiteRepository(Context context) {
        mStorageHelper = new StorageHelper(context);
    }

    protected abstract String getTableName();

    protected abstract String[] getProjection();

    protected abstract Object getId(T item);

    protected abstract void toContentValues(T item, ContentValues values);

    protected abstract T fromCursor(Cursor cursor);

    /**
     * String.valueOf(Object) is used here, so a null id becomes the text "null".
     */
    private String[] idArgs(T item) {
        return new String[]{String.valueOf(getId(item))};
    }

    @Override
    public void clear() {
        // A null where clause deletes every row of the table.
        mStorageHelper.getWritableDatabase().delete(getTableName(), null, null);
    }

    @Override
    public List<T> query(SqlSpecification spec) {
        List<T> items = new ArrayList<>();
        // Try-with-resources closes the cursor even if fromCursor throws. No matches gives an
        // empty list, not null.
        try (Cursor cursor = mStorageHelper.getReadableDatabase().query(getTableName(), getProjection(),
                spec.getSelection(), spec.getSelectionArgs(), null, null, spec.getOrderBy(), spec.getLimit())) {
            while (cursor.moveToNext()) {
                items.add(fromCursor(cursor));
            }
        }
        return items;
    }

    @Override
    public boolean contains(T item) {
        // A null projection asks for every column, but only the row count is used.
        try (Cursor cursor = mStorageHelper.getReadableDatabase().query(getTableName(), null,
                "id=?", idArgs(item), null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    @Override
    public boolean remove(T item) {
        // delete returns the number of rows removed, so the result is false when no row had this
        // id.
        return mStorageHelper.getWritableDatabase().delete(getTableName(), "id=?", idArgs(item)) > 0;
    }

    @Override
    public boolean add(T item) {
        ContentValues values = new ContentValues();
        toContentValues(item, values);
        // insert returns the new row id, or -1 on error, so a failed insert gives false.
        return mStorageHelper.getWritableDatabase().insert(getTableName(), null, values) > 0;
    }

    @Override
    public boolean update(T item) {
        ContentValues values = new ContentValues();
        toContentValues(item, values);
        // This is false when no row has the item's id. Nothing is inserted in that case;
        // addOrUpdate is the method that covers it.
        return mStorageHelper.getWritableDatabase().update(getTableName(), values, "id=?", idArgs(item)) > 0;
    }

    /**
     * Updates the row with the item's id, or adds it when there is none.
     */
    public boolean addOrUpdate(T item) {
        return contains(item) ? update(item) : add(item);
    }
}
