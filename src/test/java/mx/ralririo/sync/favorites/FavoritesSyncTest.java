/*
 * Tests the favourites sync through the sync service's binder, the way the system would run it,
 * against the API stub started once for the class. Each test creates sync accounts that hold real
 * tokens or a refused one. It changes favourites locally, or through a second SyncClient that
 * stands in for another device, and then runs a sync. It checks the SyncResult counters, the
 * lastsync.favorites user data and the favourites on both sides.
 */
package mx.ralririo.sync.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import java.util.Set;
import java.util.TreeSet;

import mx.ralririo.Host;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.sync.SyncClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import stubs.api.ApiServer;

/** The favourites sync, run by the sync service's adapter as Android's sync host runs it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager am = AccountManager.get(app);

    @BeforeClass
    public static void api() {
        // Started once for every test in the class, before any token is requested.
        ApiServer.start();
    }

    /** The SYNC account as SplashPage.finishLogin leaves it. */
    private Account account(String email, String token) {
        Account account = new Account(email, "mx.ralririo.android.SYNC");
        am.addAccountExplicitly(account, "clave", null);
        am.setAuthToken(account, "default", token);
        return account;
    }

    /**
     * Binds the sync service and starts a sync over its binder, as the system's sync host does:
     * the adapter runs onPerformSync on its thread with a client of the provider and reports the
     * SyncResult.
     */
    private static SyncResult sync(Account account) throws RemoteException {
        // Binding with the SyncAdapter action returns the adapter's binder, and asInterface wraps
        // it for calls made in this process.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(FavoritesSyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array lets the callback, which runs on the adapter's thread, hand its
        // result back to this method.
        SyncResult[] result = new SyncResult[1];
        // Calls on the binder then appear to come from the system user id, as calls from the sync
        // host would.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The ISyncContext receives heartbeats, which are ignored here, and the final SyncResult.
        // startSync returns at once, so the method waits until onFinished has stored the result.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult r) {
                result[0] = r;
            }
        }, "mx.ralririo.android.favorites", account, new Bundle());
        Host.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Builds the change list the service takes: one object per id with an animeid field. With no
     * ids the array is empty.
     */
    private static JSONArray favorites(int... ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (int id : ids) {
            list.put(new JSONObject().put("animeid", id));
        }
        return list;
    }

    @Test
    public void aSyncPushesTheLocalChangesAndAppliesTheOnesMadeElsewhere() throws Exception {
        String token = SyncClient.googleAuthenticate("idtoken-sync-favs@example.com", "sync-favs@example.com", "clave")
                .getString("token");
        Account account = account("sync-favs@example.com", token);
        // the same user on another device
        SyncClient other = new SyncClient(token);
        // The other device adds 101 and 102, removes nothing, and counts from time 0.
        other.pushFavourites(favorites(101, 102), favorites(), 0);

        SyncResult first = sync(account);
        // Both favourites come down as local inserts, and the time of this sync is saved on the
        // account as lastsync.favorites.
        assertEquals(2, first.stats.numInserts);
        long last = Long.parseLong(am.getUserData(account, "lastsync.favorites"));

        // changes are timed in seconds: these come after the first sync
        Host.waitFor(() -> System.currentTimeMillis() / 1000 > last);
        // Local changes are 103 added and 101 removed; the remote changes since the first sync are
        // 106 added and 102 removed.
        AnimeInfo anime = new AnimeInfo(103, "Alas de Hierro", "https://cdn.service.example/a.jpg", "alas-de-hierro", "", "finished");
        AnimeRepository.get(app).add(anime);
        FavoritesRepository favorites = FavoritesRepository.get(app);
        favorites.add(new AnimeSummary(anime));
        favorites.remove(new AnimeSummary(AnimeRepository.get(app).getById(101)));
        other.pushFavourites(favorites(106), favorites(102), last);

        SyncResult second = sync(account);
        // The second sync inserts 106 and deletes 102 locally with no network or auth errors; the
        // end state on both sides shows that 103 and the removal of 101 were pushed.
        assertEquals(1, second.stats.numInserts);
        assertEquals(1, second.stats.numDeletes);
        assertEquals(0, second.stats.numIoExceptions + second.stats.numAuthExceptions);

        // MainPage's favourites here, and the user's favourites on the service
        Set<Integer> here = new TreeSet<>();
        for (AnimeInfo info : favorites.getAll()) {
            here.add(info.id);
        }
        assertEquals(Set.of(103, 106), here);
        // Pushing no changes since time 0 returns the user's whole list under "added", one entry
        // per anime with an id, so the service's favourites are read without changing them.
        JSONArray all = new JSONObject(other.pushFavourites(favorites(), favorites(), 0).getMessage()).getJSONArray("added");
        Set<Integer> service = new TreeSet<>();
        for (int i = 0; i < all.length(); i++) {
            service.add(all.getJSONObject(i).getInt("id"));
        }
        assertEquals(Set.of(103, 106), service);
    }

    @Test
    public void aSyncWithARefusedTokenCountsAnAuthError() throws RemoteException {
        Account account = account("sync-refused@example.com", "token-revocado");
        SyncResult result = sync(account);
        // The rejected token counts one auth exception, and no sync time is saved on the account.
        assertEquals(1, result.stats.numAuthExceptions);
        assertNull(am.getUserData(account, "lastsync.favorites"));
    }

    @Test
    public void aSyncOfTheSecondAccountPushesOnlyThatAccountsFavorites() throws Exception {
        String first = SyncClient.googleAuthenticate("idtoken-first@example.com", "first@example.com", "clave").getString("token");
        account("first@example.com", first);
        AnimeInfo anime = new AnimeInfo(103, "Alas de Hierro", "https://cdn.service.example/a.jpg", "alas-de-hierro", "", "finished");
        AnimeRepository.get(app).add(anime);
        // 103 becomes a local favourite while only the first account exists; the second user then
        // signs in and its account is synced.
        FavoritesRepository.get(app).add(new AnimeSummary(anime));
        String second = SyncClient.googleAuthenticate("idtoken-second@example.com", "second@example.com", "clave").getString("token");

        sync(account("second@example.com", second));
        SyncClient service = new SyncClient(second);
        // The second user's list on the service is empty, so the local favourite 103 was not
        // pushed to that account.
        assertEquals(0, new JSONObject(service.pushFavourites(favorites(), favorites(), 0).getMessage()).getJSONArray("added").length());
    }
}
