// Stand-in for libVLC's video output: views are kept and attached/detached (callbacks told);
// nothing is ever drawn on them.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void attachViews(OnNewVideoLayoutListener listener);

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    /** Told the video's size (from the MP4 track header) once it is known while views are attached. */
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }
}
