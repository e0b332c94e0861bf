/*
 * Builds one FavoritesSyncAdapter on the application context when the service is created. It
 * returns that adapter's sync binder to every bind, so all syncs share the one adapter.
 */
package mx.ralririo.sync.favorites;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands FavoritesSyncAdapter to Android's sync host.
 */
public class FavoritesSyncService extends Service {
    private FavoritesSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new FavoritesSyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
