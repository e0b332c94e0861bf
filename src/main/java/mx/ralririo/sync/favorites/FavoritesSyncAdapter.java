/*
 * Runs a two-way sync of one account's favorites with a remote service. onPerformSync reads the
 * last sync time from the account's user data, then queries the provider for favorites created
 * since then and for favorites deleted since then. It pushes both lists to SyncClient as JSON
 * arrays and applies the server's "added" and "deleted" lists to the local repositories, counting
 * each outcome in the SyncResult stats. The stored time advances only after a successful response
 * has been fully applied.
 */
package mx.ralririo.sync.favorites;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.util.Date;

import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.sync.RESTResponse;
import mx.ralririo.sync.SyncClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Define a sync adapter for the app.
 */

public class FavoritesSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Account user-data key holding the last successful sync time as a string of epoch seconds.
     */
    private final static String KEY_LAST_SYNC = "lastsync.favorites";
    /**
     * Only column read from either query; the deleted-favorites loop reads it by index 0, so it
     * must stay first.
     */
    private static final String[] PROJECTION = new String[] {
        "animeid",
    };
    private final static Uri URI = Uri.parse("content://mx.ralririo.android.favorites/favorites");
    private final static Uri URI_DELETED = Uri.parse("content://mx.ralririo.android.favorites/deleted");

    /**
     * Set up the sync adapter
     */
    public FavoritesSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Set up the sync adapter, optionally allowing parallel syncs
     */
    public FavoritesSyncAdapter(
            Context context,
            boolean autoInitialize,
            boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    /**
     * Performs favorites sync
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Cursor cursor = null;
        try {
            // Obtain access token
            AccountManager am = AccountManager.get(getContext());
            // Blocks until a token is available, which is acceptable on the sync thread; failures
            // surface as the exceptions caught below.
            String token = am.blockingGetAuthToken(account, "default", true);
            SyncClient client = new SyncClient(token);

            // Obtain the last sync time of the favorites list
            String sync = am.getUserData(account, KEY_LAST_SYNC);
            // A missing or unparsable value leaves this at 0, so every non-deleted favorite of the
            // account is sent as added.
            long time = 0;
            if (sync != null) {
                try {
                    time = Long.parseLong(sync);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Retrieve the favorites list
            AnimeRepository repository = AnimeRepository.get(getContext());
            FavoritesRepository favorites = FavoritesRepository.get(getContext());
            // Selects this account's favorites that were created after the last sync and are still
            // not deleted (deleted_at of 0).
            cursor = provider.query(URI, PROJECTION, "user_account=? AND created_at > ? AND deleted_at=0", new String[] { account.name, String.valueOf(time) }, null);
            // A null cursor ends the sync without touching the stats or the stored sync time.
            if (cursor == null){
                return;
            }

            // Copy the favorites to a JSON array
            JSONArray jsonAdded = new JSONArray();
            if (cursor.moveToFirst()){
                do {
                    JSONObject entry = new JSONObject();
                    entry.put("animeid", cursor.getInt(cursor.getColumnIndex("animeid")));
                    jsonAdded.put(entry);
                }while (cursor.moveToNext());
            }
            // Closed before the variable is reused, because the finally block only closes
            // whichever cursor is assigned last.
            cursor.close();

            // Copy the deleted favorites to a JSON array
            JSONArray jsonDeleted = new JSONArray();
            cursor = provider.query(URI_DELETED, PROJECTION, "user_account=? AND deleted_at > ?", new String[]{account.name, String.valueOf(time)}, null);
            // Unlike the first query, a null cursor here just leaves the deleted list empty and
            // the sync continues.
            if (cursor != null && cursor.moveToFirst()){
                do {
                    JSONObject entry = new JSONObject();
                    entry.put("animeid", cursor.getInt(0));
                    jsonDeleted.put(entry);
                } while (cursor.moveToNext());
            }

            // Perform favorites sync
            RESTResponse response = client.pushFavourites(jsonAdded, jsonDeleted, time);
            // A failed response counts one I/O error and keeps the old sync time, so the next run
            // resends the same window.
            if (response.isSuccess()) {
                // Add favorites reported as added
                JSONArray added = new JSONObject(response.getMessage()).getJSONArray("added");
                for (int i = 0, length = added.length(); i < length; i++) {
                    JSONObject obj = added.getJSONObject(i);
                    AnimeInfo info = new AnimeInfo(
                            obj.getInt("id"),
                            obj.getString("title"),
                            obj.getString("image"),
                            obj.getString("source"),
                            obj.getString("synopsis"),
                            obj.getString("status")
                    );
                    AnimeSummary anime = new AnimeSummary(info);
                    repository.add(info);
                    // Return code 2 counts as an insert, 1 as an update and 0 as an I/O error; any
                    // other value is not counted.
                    int code = favorites.addOrUpdate(anime);
                    if (code == 2) {
                        ++syncResult.stats.numInserts;
                    } else if (code == 1) {
                        ++syncResult.stats.numUpdates;
                    } else if (code == 0) {
                        ++syncResult.stats.numIoExceptions;
                    }
                }

                // Remove favorites reported as deleted
                JSONArray removed = new JSONObject(response.getMessage()).getJSONArray("deleted");
                for (int i = 0; i < removed.length(); i++) {
                    JSONObject obj = removed.getJSONObject(i);
                    AnimeInfo info = new AnimeInfo(
                            obj.getInt("id"),
                            obj.getString("title"),
                            obj.getString("image"),
                            obj.getString("source"),
                            obj.getString("synopsis"),
                            obj.getString("status")
                    );
                    AnimeSummary anime = new AnimeSummary(info);
                    // Server-deleted entries still refresh the anime repository before the
                    // favorite is removed; a false result from remove counts as an I/O error.
                    repository.addOrUpdate(info);
                    if (favorites.remove(anime)) {
                        ++syncResult.stats.numDeletes;
                    } else {
                        ++syncResult.stats.numIoExceptions;
                    }
                }

                // Update last sync time
                am.setUserData(account, KEY_LAST_SYNC, String.valueOf(new Date().getTime() / 1000));
            } else {
                ++syncResult.stats.numIoExceptions;
            }
        } catch (final IOException e) {
            ++syncResult.stats.numIoExceptions;
            e.printStackTrace();
        }catch (final AuthenticatorException e){
            // Authentication failures are counted separately from I/O errors.
            ++syncResult.stats.numAuthExceptions;
        }catch (final SyncClient.InvalidTokenException e) {
            ++syncResult.stats.numAuthExceptions;
        }catch (Exception e) {
            // Every other failure, including JSON parsing errors, is counted as an I/O error.
            ++syncResult.stats.numIoExceptions;
            e.printStackTrace();
        }finally {
            // Closes the current cursor on every exit path, including an early return or an
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
