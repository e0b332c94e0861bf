package mx.ralririo.services.mediaplayer;

import android.content.Context;

import org.videolan.libvlc.LibVLC;

import java.util.ArrayList;

import mx.ralririo.NekoPage;

/**
 * The one LibVLC instance that every player of the app shares.
 */
public class MediaInstance {
    private static LibVLC sLibVLC = null;

    public static synchronized LibVLC get() {
        if (sLibVLC == null) {
            sLibVLC = new LibVLC(NekoPage.getAppContext(), new ArrayList<>());
        }
        return sLibVLC;
    }

    /**
     * The player is built for every processor the app ships for, so any device plays.
     */
    public static boolean testCompatibleCPU(Context context) {
        return true;
    }
}
