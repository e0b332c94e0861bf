/*
 * Reads and writes episode rows and per-account episode state in SQLite. Shared episode data
 * (title, image, source, number) lives in the episodes table, keyed by source plus number.
 * Playback position, download status and path live in user_episodes, keyed by episode id plus
 * account name. Most methods query one table, then query the other for each row and merge both
 * into an EpisodeInfo or DownloadSummary. get must run before any other method, since it loads the
 * sync accounts whose first element every per-account query reads.
 */
package mx.ralririo.core.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mx.ralririo.common.Utils;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.DownloadSummary;
import mx.ralririo.core.models.EpisodeInfo;

public class EpisodesRepository extends SQLiteRepository<EpisodeInfo> {

  private static final String TABLE_USER_EPISODES = "user_episodes";
  private static final String TABLE_USER_FAVORITES = "user_favorites";
  private static final String TABLE_ANIMES = "animes";
  private static final String TABLE_EPISODES = "episodes";

  /**
   * Held weakly so the repository can be collected when no caller keeps it; get then builds a new
   * one.
   */
  private static WeakReference<EpisodesRepository> sInstanceRef;

  /**
   * Shared by all instances and replaced on every get call. Methods use the first account's name
   * as user_account, so at least one account of the sync type must exist or indexing element 0
   * throws.
   */
  private static Account[] userAccount;

  public static EpisodesRepository get(Context context) {
    EpisodesRepository instance = sInstanceRef != null ? sInstanceRef.get() : null;
    if (instance == null) {
      instance = new EpisodesRepository(context);
      sInstanceRef = new WeakReference<>(instance);
    }

    // Accounts are reloaded even when the cached instance is reused, so an account added or
    // removed since the last call is picked up.
    final AccountManager accountManager = AccountManager.get(context);
    userAccount = accountManager.getAccountsByType("mx.ralririo.android.SYNC");

    return instance;
  }

  private EpisodesRepository(Context context) {
    super(context);
  }

  @Override protected String getTableName() {
    return TABLE_EPISODES;
  }

  @Override protected String[] getProjection() {
    return new String[0];
  }

  @Override protected Object getId(EpisodeInfo item) {
    return item.id;
  }

  @Override protected void toContentValues(EpisodeInfo item, ContentValues values) {
  }

  @Override protected EpisodeInfo fromCursor(Cursor cursor) {
    return null;
  }

  /**
   * Appends to animeInfo.episodesList without clearing it, one EpisodeInfo per episodes row with a
   * matching source, in ascending number order. Each episode costs a second query on user_episodes
   * for the current account; when that finds no row, the episode keeps the state values the
   * constructor gave it.
   */
  public void getLocalEpisodes(AnimeSummary animeInfo) {
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();

    Cursor cursor = db.query(TABLE_EPISODES, null, " source=?", new String[] { animeInfo.source },
        null, null, "number ASC");

    if (cursor.getCount() > 0) {
      if (!cursor.moveToFirst()) {
        return;
      }
      do {
        EpisodeInfo episode;
        final String image = cursor.getString(cursor.getColumnIndex("image"));
        final String title = cursor.getString(cursor.getColumnIndex("title"));
        final String source = cursor.getString(cursor.getColumnIndex("source"));
        final int number = cursor.getInt(cursor.getColumnIndex("number"));

        episode = new EpisodeInfo(title, image, source, number);
        episode.id = cursor.getInt(cursor.getColumnIndex("id"));
        episode.type = animeInfo.type; // carry the anime's type over to the episode

        Cursor eCursor = mStorageHelper.getWritableDatabase().query(TABLE_USER_EPISODES, null,
            " episodeid=? AND user_account=?", new String[] {
                String.valueOf(episode.id), userAccount[0].name
            }, null, null, null);

        if (eCursor.getCount() != 0) {
          eCursor.moveToFirst();

          episode.status = eCursor.getInt(eCursor.getColumnIndex("status"));
          // The stored path is copied only for status ESTADO_DESCARGADO; for any other status path
          // keeps whatever the constructor set.
          if (episode.status == Utils.ESTADO_DESCARGADO)
            episode.path = eCursor.getString(eCursor.getColumnIndex("path"));
          episode.duration = eCursor.getInt(eCursor.getColumnIndex("duration"));
          episode.playPosition = eCursor.getInt(eCursor.getColumnIndex("play_position"));
          episode.isViewed = eCursor.getInt(eCursor.getColumnIndex("is_viewed")) == 1;
        }
        eCursor.close();
        animeInfo.episodesList.add(episode);
      } while (cursor.moveToNext());
    }
    cursor.close();
  }

  /**
   * Returns false when the account has at least one user_episodes row with status 1, and true
   * otherwise, including when the account has no rows. The LIMIT travels inside the selection
   * string, so at most one row is read.
   */
  public boolean virifyCurrentDownload() {
    boolean currentDownload = true;
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();
    Cursor cursor = db.query(TABLE_USER_EPISODES, null, " status=? AND user_account=? LIMIT 1",
        new String[] { "1", userAccount[0].name }, null, null, null);

    if (cursor.moveToFirst()) {
      currentDownload = false;
    }
    cursor.close();

    return currentDownload;
  }

  /**
   * Builds the current account's download queue from user_episodes rows whose status is not 0,
   * ordered by status ascending, and looks up each row's episode by id. A row whose episode id has
   * no match is skipped but still uses up a downloadId.
   */
  public List<DownloadSummary> getEpisodesInQueue() {
    List<DownloadSummary> downloadSummaryList = new ArrayList<>();
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();

    Cursor cursor = db.query(TABLE_USER_EPISODES, null, " status NOT LIKE 0 AND user_account=?",
        new String[] { userAccount[0].name }, null, null, "status ASC");

    if (cursor.getCount() > 0) {
      if (!cursor.moveToFirst()) {
        return downloadSummaryList;
      }
      boolean currentDownload = false;
      // Starts at -1 and is incremented at the top of each pass, so downloadId equals the row's
      // position in the cursor: rows 0, 1, 2 get ids 0, 1, 2 even when row 1 is skipped.
      int downloadIndex = -1;
      do {
        downloadIndex++;
        EpisodeInfo tmpEpisodeInfo;
        DownloadSummary tmpDownloadSummary;

        final int episodeId = cursor.getInt(cursor.getColumnIndex("episodeid"));
        tmpEpisodeInfo = new EpisodeInfo();

        Cursor episodeCursor = mStorageHelper.getWritableDatabase().query(TABLE_EPISODES, null, " id=?",
            new String[] { String.valueOf(episodeId) }, null, null, null);

        if (episodeCursor.getCount() != 0) {
          episodeCursor.moveToFirst();

          tmpEpisodeInfo.id = episodeCursor.getInt(episodeCursor.getColumnIndex("id"));
          tmpEpisodeInfo.image = episodeCursor.getString(episodeCursor.getColumnIndex("image"));
          tmpEpisodeInfo.title = episodeCursor.getString(episodeCursor.getColumnIndex("title"));
          tmpEpisodeInfo.number = episodeCursor.getInt(episodeCursor.getColumnIndex("number"));
          tmpEpisodeInfo.source = episodeCursor.getString(episodeCursor.getColumnIndex("source"));

          tmpEpisodeInfo.status = cursor.getInt(cursor.getColumnIndex("status"));
          // Only the first ESTADO_DESCARGANDO row keeps its path, because currentDownload turns
          // true once that summary is placed. A later ESTADO_DESCARGANDO row is rewritten to
          // ESTADO_ENCOLA with an empty path, so for statuses [DESCARGANDO, DESCARGANDO] the
          // second is shown as queued.
          if (tmpEpisodeInfo.status == Utils.ESTADO_DESCARGANDO && !currentDownload) {
            tmpEpisodeInfo.path = cursor.getString(cursor.getColumnIndex("path"));
          } else {
            if (tmpEpisodeInfo.status == Utils.ESTADO_DESCARGANDO) {
              tmpEpisodeInfo.status = Utils.ESTADO_ENCOLA;
            }
            tmpEpisodeInfo.path = "";
          }
          tmpEpisodeInfo.duration = cursor.getInt(cursor.getColumnIndex("duration"));
          tmpEpisodeInfo.playPosition = cursor.getInt(cursor.getColumnIndex("play_position"));
          tmpEpisodeInfo.isViewed = cursor.getInt(cursor.getColumnIndex("is_viewed")) == 1;

          tmpDownloadSummary = new DownloadSummary(tmpEpisodeInfo);
          tmpDownloadSummary.downloadId = downloadIndex;

          // The active download goes to index 0 so it heads the list wherever its row fell in the
          // status order; all other summaries keep cursor order.
          if (tmpDownloadSummary.status == Utils.ESTADO_DESCARGANDO && !currentDownload) {
            downloadSummaryList.add(0, tmpDownloadSummary);
            currentDownload = true;
          } else
            downloadSummaryList.add(tmpDownloadSummary);
        }
        episodeCursor.close();
      } while (cursor.moveToNext());
    }
    cursor.close();

    return downloadSummaryList;
  }

  /**
   * Looks up the episode by source and number. When no row exists, it inserts title, source, image
   * and number, stores the new row id in episode.id and returns whether that id is positive;
   * insert gives -1 on failure, and user state is not loaded on this path. When a row exists, it
   * takes episode.id from it and replaces the image only if the new one differs and is not empty.
   * It then fills status, path, duration, play position and viewed flag from user_episodes.
   * Returns true only when the image update changed a row.
   */
  @Override public boolean addOrUpdate(EpisodeInfo episode) {
    boolean episodeOrUserUpdated = false;

    final SQLiteDatabase db = mStorageHelper.getWritableDatabase();

    final Cursor cursor = db.query(TABLE_EPISODES, null, " source=? AND number=?",
        new String[] { episode.source, String.valueOf(episode.number) }, null, null, null);
    if (cursor.getCount() == 0) {
      ///C
      cursor.close();

      final ContentValues values = new ContentValues();
      values.put("title", episode.title);
      values.put("source", episode.source);
      values.put("image", episode.image);
      values.put("number", episode.number);

      episode.id = (int) mStorageHelper.getWritableDatabase().insert(TABLE_EPISODES, null, values);
      return episode.id > 0;
    } else {
      ///U
      cursor.moveToFirst();
      episode.id = cursor.getInt(cursor.getColumnIndex("id"));
      final String oldImage = cursor.getString(cursor.getColumnIndex("image"));
      cursor.close();

      if (!oldImage.contentEquals(episode.image) && !episode.image.contentEquals("")) {
        final ContentValues values = new ContentValues();
        values.put("image", episode.image);

        int result = mStorageHelper.getWritableDatabase().update(TABLE_EPISODES, values, " source=? AND number=?",
            new String[] { episode.source, String.valueOf(episode.number) });

        episodeOrUserUpdated = result > 0;
      }
    }

    // Unlike getLocalEpisodes, this copies path whatever the status is.
    Cursor aCursor = mStorageHelper.getWritableDatabase().query(TABLE_USER_EPISODES, null, " episodeid=? AND user_account=?",
        new String[] { String.valueOf(episode.id), userAccount[0].name }, null, null, null);

    if (aCursor.getCount() != 0) {
      aCursor.moveToFirst();

      episode.status = aCursor.getInt(aCursor.getColumnIndex("status"));
      episode.path = aCursor.getString(aCursor.getColumnIndex("path"));
      episode.duration = aCursor.getInt(aCursor.getColumnIndex("duration"));
      episode.playPosition = aCursor.getInt(aCursor.getColumnIndex("play_position"));
      episode.isViewed = aCursor.getInt(aCursor.getColumnIndex("is_viewed")) == 1;
    }
    aCursor.close();

    return episodeOrUserUpdated;
  }

  /**
   * Marks the anime whose source equals item.source as a favorite of the current account. An
   * existing user_favorites row is revived by setting deleted_at to 0 and created_at to the
   * current Unix time in seconds; otherwise a row holding only animeid and user_account is
   * inserted. Returns false when no anime has that source or when the write changes nothing.
   */
  public boolean setFavoriteAnime(EpisodeInfo item) {
    SQLiteDatabase db = mStorageHelper.getWritableDatabase();

    int animeId;
    Cursor cursor = db.query(TABLE_ANIMES, new String[] { "id" }, "source=?",
        new String[] { item.source }, null, null, null);
    if (cursor.getCount() != 0) {
      cursor.moveToFirst();
      animeId = cursor.getInt(cursor.getColumnIndex("id"));

      cursor.close();

      Cursor iCursor = mStorageHelper.getWritableDatabase().query(TABLE_USER_FAVORITES, null, " animeid=? AND user_account=?",
          new String[] { String.valueOf(animeId), userAccount[0].name }, null, null, null);
      if (iCursor.getCount() != 0) {
        ///Was already in favs, so U
        iCursor.close();
        final ContentValues values = new ContentValues();
        values.put("deleted_at", 0);
        values.put("created_at", System.currentTimeMillis() / 1000);
        long result = mStorageHelper.getWritableDatabase().update(TABLE_USER_FAVORITES, values, " animeid=? AND user_account=?",
            new String[] { String.valueOf(animeId), userAccount[0].name });

        return result > 0;
      } else {
        ///doesnt exists, so I
        iCursor.close();

        final ContentValues values = new ContentValues();
        values.put("animeid", animeId);
        values.put("user_account", userAccount[0].name);

        long result = mStorageHelper.getWritableDatabase().insert(TABLE_USER_FAVORITES, null, values);

        return result > 0;
      }
    } else {
      //Couldnt find the anime
      cursor.close();
      return false;
    }
  }

  /**
   * Inserts or updates the current account's user_episodes row for episode.id with play position,
   * duration, viewed flag (stored as 1 or 0), status and path. episode.id must already be set, for
   * example by addOrUpdate. Returns true when the insert gives a positive row id or the update
   * changes at least one row.
   */
  public boolean addOrUpdateUser(EpisodeInfo episode) {
    boolean episodeOrUserUpdated = false;

    final SQLiteDatabase db = mStorageHelper.getWritableDatabase();

    final Cursor cursor = db.query(TABLE_USER_EPISODES, null, "episodeid=? AND user_account=?",
        new String[] { String.valueOf(episode.id), userAccount[0].name }, null, null, null);
    if (cursor.getCount() == 0) {
      ///C
      cursor.close();

      final ContentValues values = new ContentValues();
      values.put("episodeid", episode.id);
      values.put("user_account", userAccount[0].name);
      values.put("play_position", episode.playPosition);
      values.put("duration", episode.duration);
      values.put("is_viewed", episode.isViewed ? 1 : 0);
      values.put("status", episode.status);
      values.put("path", episode.path);

      long result = mStorageHelper.getWritableDatabase().insert(TABLE_USER_EPISODES, null, values);

      episodeOrUserUpdated = result > 0;
    } else {
      ///U
      cursor.close();

      // access_at is written only on update, as Unix seconds cast to int; the insert branch does
      // not set it.
      long unixTime = (new Date().getTime()) / 1000;
      final ContentValues values = new ContentValues();
      values.put("play_position", episode.playPosition);
      values.put("duration", episode.duration);
      values.put("is_viewed", episode.isViewed ? 1 : 0);
      values.put("status", episode.status);
      values.put("path", episode.path);
      values.put("access_at", (int) unixTime);

      long result = mStorageHelper.getWritableDatabase().update(TABLE_USER_EPISODES, values, "episodeid=? AND user_account=?",
          new String[] { String.valueOf(episode.id), userAccount[0].name });

      episodeOrUserUpdated = result > 0;
    }
    return episodeOrUserUpdated;
  }
}
