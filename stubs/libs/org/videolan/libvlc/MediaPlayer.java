// Stand-in for libVLC's MediaPlayer: renders nothing. play() opens the media's file (must exist)
// or http(s) URL (must answer 2xx; checked off the main thread) and reads its length from the MP4
// movie header; time runs on SystemClock.uptimeMillis() while playing, so Robolectric's clock
// drives it. Events go to the listener through a Handler on the main looper:
//   play():  Opening, then SeekableChanged(true), PausableChanged(true), Buffering(100), Playing
//            or, when the media cannot be opened or has no MP4 movie header, EncounteredError;
//   pause(): Paused; play() again: Buffering(100), Playing; setTime/setPosition while playing:
//            Buffering(100); time reaching the length: EndReached, then Stopped (time stays at the
//            length until the next play or media); stop(): Stopped (once); setMedia(): MediaChanged.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import java.util.concurrent.CopyOnWriteArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaPlayer {

    /**
     * No TimeChanged or PositionChanged events are ever raised here, unlike libVLC, which sends
     * them while playing; callers see the time only through getTime().
     */
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int SeekableChanged = 0x10e;
        public static final int PausableChanged = 0x10f;

        public final int type;
        private final float buffering;
        private final boolean flag;

        Event(int type, float buffering, boolean flag) {
            this.type = type;
            this.buffering = buffering;
            this.flag = flag;
        }

        public float getBuffering() {
            return buffering;
        }

        public boolean getSeekable() {
            return flag;
        }

        public boolean getPausable() {
            return flag;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** Presets by name only; nothing is filtered. */
    public static class Equalizer {
        /**
         * Four preset names only, where libVLC offers a longer list; an index outside them gives
         * null.
         */
        private static final String[] PRESETS = {"Flat", "Bass", "Treble", "Voice"};

        public static Equalizer createFromPreset(int index) {
            return new Equalizer();
        }

        public static int getPresetCount() {
            return PRESETS.length;
        }

        public static String getPresetName(int index) {
            return index >= 0 && index < PRESETS.length ? PRESETS[index] : null;
        }
    }

    private static final int IDLE = 0, OPENING = 1, PLAYING = 2, PAUSED = 3, ENDED = 4, STOPPED = 5, ERROR = 6;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private final Runnable endCheck = this::checkEnd;
    private volatile boolean released;
    private EventListener listener;
    private IMedia media;
    private int state = IDLE;
    private int openId;            // bumped to forget an open still under way
    private long length = -1;      // ms, known once opened
    private long pos;              // ms, the time when playing last (re)started or stopped
    private long startedAt;        // uptime when playing last (re)started
    private int width, height;
    private int volume = 100;

    /**
     * The LibVLC instance is ignored and no native player is created.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        openId++;
        handler.removeCallbacks(endCheck);
        this.media = media;
        state = IDLE;
        length = -1;
        pos = 0;
        width = height = 0;
        fire(Event.MediaChanged, 0, false);
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (media == null || released || state == PLAYING || state == OPENING)
            return;
        if (state == PAUSED) {
            startPlaying();
            return;
        }
        if (state == ENDED)
            pos = 0;
        state = OPENING;
        fire(Event.Opening, 0, false);
        final int id = ++openId;
        final String uri = media.getUri().toString();
        String scheme = media.getUri().getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            Thread t = new Thread(() -> {
                final long[] info = probe(uri);
                handler.post(() -> opened(id, info));
            }, "libvlc-open");
            t.setDaemon(true);
            t.start();
        } else {
            opened(id, probe(uri));
        }
    }

    /** {length ms, width, height}, or null when the media cannot be opened or read. */
    private static long[] probe(String uri) {
        FFmpegMediaMetadataRetriever r = new FFmpegMediaMetadataRetriever();
        try {
            r.setDataSource(uri);
            String d = r.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
            if (d == null)
                return null;
            String w = r.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = r.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            return new long[]{Long.parseLong(d), w == null ? 0 : Long.parseLong(w), h == null ? 0 : Long.parseLong(h)};
        } catch (RuntimeException e) {
            return null;
        } finally {
            r.release();
        }
    }

    private void opened(int id, long[] info) {
        if (id != openId || released || state != OPENING)
            return;
        if (info == null) {
            state = ERROR;
            fire(Event.EncounteredError, 0, false);
            return;
        }
        length = info[0];
        width = (int) info[1];
        height = (int) info[2];
        pos = Math.min(pos, length);
        fire(Event.SeekableChanged, 0, true);
        fire(Event.PausableChanged, 0, true);
        startPlaying();
    }

    private void startPlaying() {
        state = PLAYING;
        startedAt = SystemClock.uptimeMillis();
        scheduleEnd();
        fire(Event.Buffering, 100f, false);
        fire(Event.Playing, 0, false);
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (state == PLAYING)
            handler.postDelayed(endCheck, Math.max(0, length - getTime()));
    }

    private void checkEnd() {
        if (state != PLAYING)
            return;
        if (getTime() < length) {
            scheduleEnd();
            return;
        }
        pos = length;
        state = ENDED;
        fire(Event.EndReached, 0, false);
        fire(Event.Stopped, 0, false);
    }

    public void pause() {
        if (state != PLAYING)
            return;
        pos = getTime();
        state = PAUSED;
        handler.removeCallbacks(endCheck);
        fire(Event.Paused, 0, false);
    }

    public void stop() {
        openId++;
        handler.removeCallbacks(endCheck);
        boolean quiet = state == IDLE || state == STOPPED || state == ENDED;   // ENDED already told Stopped
        if (state != IDLE)
            state = STOPPED;
        pos = 0;
        if (!quiet)
            fire(Event.Stopped, 0, false);
    }

    public void release() {
        released = true;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public boolean isSeekable() {
        return state == PLAYING || state == PAUSED || state == ENDED;
    }

    /** ms; -1 without media or after an error. Before opening it is the time to start from. */
    public long getTime() {
        if (media == null || state == ERROR)
            return -1;
        if (state != PLAYING)
            return pos;
        long t = pos + SystemClock.uptimeMillis() - startedAt;
        return length >= 0 ? Math.min(t, length) : t;
    }

    /** ms; -1 until the media is opened. */
    public long getLength() {
        return length;
    }

    public void setTime(long time) {
        if (media == null || state == ERROR)
            return;
        pos = Math.max(0, length >= 0 ? Math.min(time, length) : time);
        if (state == ENDED)
            state = PAUSED;
        if (state == PLAYING) {
            startedAt = SystemClock.uptimeMillis();
            scheduleEnd();
            fire(Event.Buffering, 100f, false);
        }
    }

    public float getPosition() {
        return length > 0 ? (float) getTime() / length : 0f;
    }

    public void setPosition(float position) {
        if (length > 0)
            setTime((long) (position * length));
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return isSeekable() && width > 0 ? new IMedia.VideoTrack(width, height) : null;
    }

    public int getVolume() {
        return volume;
    }

    /** Returns 0 on success, as libVLC does. */
    public int setVolume(int volume) {
        this.volume = Math.max(0, volume);
        return 0;
    }

    public boolean setEqualizer(Equalizer equalizer) {
        return true;
    }

    /**
     * The output name is ignored and true is always returned, while libVLC would switch the audio
     * output.
     */
    public boolean setAudioOutput(String aout) {
        return true;
    }

    /** There are no audio or subtitle tracks to choose from. */
    public boolean setAudioTrack(int index) {
        return false;
    }

    public boolean setSpuTrack(int index) {
        return false;
    }

    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setVideoTitleDisplay(int position, int timeout) {
    }

    /**
     * The rate is ignored, so time always advances at normal speed, where libVLC would play faster
     * or slower.
     */
    public void setRate(float rate) {
    }

    /**
     * Scale and aspect ratio are ignored because nothing is drawn, whereas libVLC resizes the
     * picture.
     */
    public void setScale(float scale) {
    }

    public void setAspectRatio(String aspect) {
    }

    /** Not a 360° video: nothing to turn. */
    public boolean updateViewpoint(float yaw, float pitch, float roll, float fov, boolean absolute) {
        return false;
    }

    private void fire(int type, float buffering, boolean flag) {
        final Event event = new Event(type, buffering, flag);
        handler.post(() -> {
            EventListener l = listener;
            if (l != null && !released)
                l.onEvent(event);
        });
    }

    private final class Vout implements IVLCVout {
        private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();
        private boolean attached;

        /**
         * The view is not kept, so attachViews works without one; libVLC instead throws
         * IllegalStateException from attachViews when no video view was set or the views are
         * already attached, where this stub returns quietly.
         */
        @Override
        public void setVideoView(android.view.SurfaceView videoSurfaceView) {
        }

        @Override
        public void attachViews() {
            if (attached)
                return;
            attached = true;
            for (Callback c : callbacks)
                c.onSurfacesCreated(this);
        }

        @Override
        public void detachViews() {
            if (!attached)
                return;
            attached = false;
            for (Callback c : callbacks)
                c.onSurfacesDestroyed(this);
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.addIfAbsent(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }
    }
}
