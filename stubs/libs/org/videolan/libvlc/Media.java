// Stand-in for libVLC's Media: just the URI to open; the player does the opening.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** No media events are ever raised, so the listener is not kept. */
    @Override
    public void setEventListener(IMedia.EventListener listener) {
    }

    /** The player keeps its own reference, so releasing here changes nothing for it. */
    @Override
    public void release() {
    }
}
