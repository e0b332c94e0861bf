/*
 * Keeps the current account's favorite animes in user_favorites, linked to the animes table by
 * animeid. Removal is a soft delete that stamps deleted_at with Unix seconds, and re-adding
 * revives the same row by resetting deleted_at to 0. add and addOrUpdate insert only when no row
 * exists for that anime and account, and getAll lists only rows whose deleted_at is 0. get must
 * run first, since it loads the sync accounts whose first name every query uses.
 */
package mx.ralririo.core.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;

import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;

public final class FavoritesRepository extends SQLiteRepository<AnimeInfo> {

  private static final String TABLE_USER_FAVORITES = "user_favorites";
  private static final String TABLE_ANIMES = "animes";

  /**
   * Column order matters: toContentValues and fromCursor index this array by position, and
   * fromCursor passes the values to AnimeInfo in this order, reading status as a string.
   */
  private static final String[] PROJECTION = {
      "id", "title", "image", "source", "synopsis", "status"
  };

  private static WeakReference<FavoritesRepository> sInstanceRef;

  /**
   * Replaced on each get call and shared by all instances; element 0 must exist for any query
   * below.
   */
  private static Account[] userAccount;

  public static FavoritesRepository get(Context context) {
    FavoritesRepository instance = sInstanceRef != null ? sInstanceRef.get() : null;
    if (instance == null) {
      instance = new FavoritesRepository(context);
      sInstanceRef = new WeakReference<>(instance);
    }

    final AccountManager accountManager = AccountManager.get(context);
    userAccount = accountManager.getAccountsByType("mx.ralririo.android.SYNC");

    return instance;
  }

  private FavoritesRepository(Context context) {
    super(context);
  }

  @Override protected String getTableName() {
    return TABLE_USER_FAVORITES;
  }

  @Override protected String[] getProjection() {
    return PROJECTION;
  }

  @Override protected Object getId(AnimeInfo item) {
    return item.id;
  }

  @Override protected void toContentValues(AnimeInfo item, ContentValues values) {
    values.put(PROJECTION[0], item.id);
    values.put(PROJECTION[1], item.title);
    values.put(PROJECTION[2], item.image);
    values.put(PROJECTION[3], item.source);
    values.put(PROJECTION[4], item.synopsis);
    values.put(PROJECTION[5], item.status);
  }

  @Override protected AnimeInfo fromCursor(Cursor cursor) {

    return new AnimeInfo(
        cursor.getInt(cursor.getColumnIndex(PROJECTION[0])),
        cursor.getString(cursor.getColumnIndex(PROJECTION[1])),
        cursor.getString(cursor.getColumnIndex(PROJECTION[2])),
        cursor.getString(cursor.getColumnIndex(PROJECTION[3])),
        cursor.getString(cursor.getColumnIndex(PROJECTION[4])),
        cursor.getString(cursor.getColumnIndex(PROJECTION[5])));
  }

  /**
   * Joins favorites to animes for the current account, skips soft-deleted rows, and returns the
   * newest favorite row first, meaning the highest user_favorites.id. Each row is read through
   * fromCursor from the animes columns. Any exception is caught, so the list may be empty or hold
   * only the rows read before the failure.
   */
  public AnimesList getAll() {
    AnimesList list = AnimesList.empty();
    try {
      final SQLiteDatabase db = mStorageHelper.getReadableDatabase();
      String q = "SELECT " + TABLE_ANIMES + ".* FROM " + TABLE_USER_FAVORITES + " JOIN "
          + TABLE_ANIMES + " ON " + TABLE_ANIMES + ".id=" + TABLE_USER_FAVORITES + ".animeid"
          + " WHERE " + TABLE_USER_FAVORITES + ".user_account=?"
          + " AND " + TABLE_USER_FAVORITES + ".deleted_at=0"
          + " ORDER BY " + TABLE_USER_FAVORITES + ".id DESC";

      try (Cursor cursor = db.rawQuery(q, new String[] { userAccount[0].name })) {
        if (cursor.moveToFirst()) {
          do {
            list.add(fromCursor(cursor));
          } while (cursor.moveToNext());
        } else {
          return list;
        }
      }
    } catch (Exception ignored) {

    }
    return list;
  }

  /**
   * Soft-deletes the favorite by setting deleted_at to the current Unix time in seconds.
   * item.isFavorite is cleared whenever a row exists, before the update result is known; when no
   * row exists nothing changes and false is returned.
   */
  public boolean remove(AnimeSummary item) {
    boolean result = false;
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();

    Cursor cursor =
        db.query(TABLE_USER_FAVORITES, null, " animeid=? AND user_account=?",
            new String[] { String.valueOf(item.id), userAccount[0].name }, null, null, null);
    if (cursor.getCount() != 0) {
      final ContentValues values = new ContentValues();
      values.put("deleted_at", System.currentTimeMillis() / 1000);

      item.isFavorite = false;
      int rows = mStorageHelper.getWritableDatabase().update(TABLE_USER_FAVORITES, values, " animeid=? AND user_account=?",
          new String[] { String.valueOf(item.id), userAccount[0].name });
      result = rows > 0;
    }
    cursor.close();

    return result;
  }

  /**
   * Revives an existing row (deleted_at 0, created_at now in seconds) or inserts a new one. Both
   * branches set item.isFavorite to true whether or not the write succeeds.
   */
  public boolean add(AnimeSummary item) {
    boolean result = false;
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();
    Cursor cursor =
        db.query(TABLE_USER_FAVORITES, null, " animeid=? AND user_account=?", new String[] {
            String.valueOf(item.id), userAccount[0].name
        }, null, null, null);
    if (cursor.getCount() != 0) {
      cursor.close();

      final ContentValues values = new ContentValues();
      values.put("deleted_at", 0);
      values.put("created_at", System.currentTimeMillis() / 1000);

      item.isFavorite = true;
      int rows = mStorageHelper.getWritableDatabase().update(TABLE_USER_FAVORITES, values, " animeid=? AND user_account=?",
          new String[] { String.valueOf(item.id), userAccount[0].name });

      result = rows > 0;
    } else {
      cursor.close();

      final ContentValues values = new ContentValues();
      values.put("animeid", item.id);
      values.put("user_account", userAccount[0].name);

      item.isFavorite = true;
      long id = mStorageHelper.getWritableDatabase().insert(TABLE_USER_FAVORITES, null, values);
      result = id > 0;
    }
    return result;
  }

  /**
   * Same writes as add, but the result tells which path ran: 1 when an existing row was updated, 2
   * when a new row was inserted, 0 when the write failed. Each branch assigns status, so the
   * initial -1 is never returned.
   */
  public int addOrUpdate(AnimeSummary item) {
    int status = -1;
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();
    Cursor cursor =
        db.query(TABLE_USER_FAVORITES, null, " animeid=? AND user_account=?", new String[] {
            String.valueOf(item.id), userAccount[0].name
        }, null, null, null);
    if (cursor.getCount() != 0) {
      cursor.close();

      final ContentValues values = new ContentValues();
      values.put("deleted_at", 0);
      values.put("created_at", System.currentTimeMillis() / 1000);

      item.isFavorite = true;
      int rows = mStorageHelper.getWritableDatabase().update(TABLE_USER_FAVORITES, values, " animeid=? AND user_account=?",
          new String[] { String.valueOf(item.id), userAccount[0].name });

      status = rows > 0 ? 1 : 0;
    } else {
      cursor.close();

      final ContentValues values = new ContentValues();
      values.put("animeid", item.id);
      values.put("user_account", userAccount[0].name);

      item.isFavorite = true;
      long id = mStorageHelper.getWritableDatabase().insert(TABLE_USER_FAVORITES, null, values);

      status = id > 0 ? 2 : 0;
    }
    return status;
  }
}
