package mx.ralririo.services.mediaplayer;

import android.content.Context;

/**
 * Keeps a page bound to MediaService between its onStart and onStop, as
 * DownloadServiceActivity does for DownloadService.
 */
public class MediaServiceActivity {
    /**
     * Passes the connection events of one client to the page.
     */
    public static class Helper {
        private final MediaService.Client mClient;
        private final MediaService.Client.Callback mActivityCallback;

        public Helper(Context context, MediaService.Client.Callback callback) {
            mClient = new MediaService.Client(context, callback);
            mActivityCallback = callback;
        }

        public void onStart() {
            mClient.connect();
        }

        public void onStop() {
            // The page is told first so it no longer uses the service after unbinding.
            mActivityCallback.onDisconnected();
            mClient.disconnect();
        }
    }
}
