// Stand-in for libVLC's media interface: a media is its URI; the hardware decoder setting is accepted and ignored.
// No media events are raised (the app only forwards MetaChanged/ParsedChanged to its pages).
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    Uri getUri();

    void setHWDecoderEnabled(boolean enabled, boolean force);

    void setEventListener(EventListener listener);

    void release();

    class Event {
        public static final int MetaChanged = 0;
        public static final int ParsedChanged = 3;

        public final int type;
        private final int metaId;

        public Event(int type, int metaId) {
            this.type = type;
            this.metaId = metaId;
        }

        public int getMetaId() {
            return metaId;
        }
    }

    interface EventListener {
        void onEvent(Event event);
    }

    /** The size of the video track, as read from the MP4 track header. */
    class VideoTrack {
        public final int width;
        public final int height;
        public final int sarNum = 1;
        public final int sarDen = 1;

        public VideoTrack(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
