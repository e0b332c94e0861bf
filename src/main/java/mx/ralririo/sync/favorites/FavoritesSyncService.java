package mx.ralririo.sync.favorites;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands FavoritesSyncAdapter to Android's sync host. One adapter serves the whole process.
 */
public class FavoritesSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static FavoritesSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new FavoritesSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
