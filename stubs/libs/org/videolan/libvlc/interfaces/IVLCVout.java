// Stand-in for libVLC's video output: views are kept and attached/detached (callbacks told);
// nothing is ever drawn on them.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void addCallback(Callback callback);

    void removeCallback(Callback callback);

    interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }
}
