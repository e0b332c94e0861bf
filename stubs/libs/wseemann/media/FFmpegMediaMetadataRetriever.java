// Stand-in for FFmpegMediaMetadataRetriever (native FFmpeg): reads an MP4's headers only. The
// duration comes from the movie header ('mvhd'), the video size from the first track header
// ('tkhd') with a size; the "frame" is a plain solid bitmap of that size (320x180 when unknown).
// A data source is a file path, a file: URI, or an http(s) URL (only its first 64 KB are read).
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads only MP4 box headers in plain Java, where the FFmpeg-based library it imitates demuxes any
 * format it supports natively; setDataSource fills the duration and size fields that
 * extractMetadata and getFrameAtTime later read.
 */
public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
    public static final int OPTION_CLOSEST_SYNC = 2;

    private static final int URL_READ_LIMIT = 64 * 1024;

    private boolean hasSource;
    private long durationMs = -1;
    private int width, height;

    /** Opens the source and reads its headers; throws IllegalArgumentException when it cannot open it. */
    public void setDataSource(String path) throws IllegalArgumentException {
        durationMs = -1;
        width = height = 0;
        hasSource = false;
        try (InputStream in = open(path)) {
            hasSource = true;
            readBoxes(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE);
        } catch (EOFException e) {
            // ran out of data: whatever was found is kept
        } catch (IOException e) {
            if (!hasSource)
                throw new IllegalArgumentException("cannot open " + path, e);
        }
    }

    /**
     * Answers only the duration, width and height keys and gives null for any other key, whereas
     * the library also reports further metadata such as title or artist.
     */
    public String extractMetadata(String key) {
        if (METADATA_KEY_DURATION.equals(key))
            return durationMs >= 0 ? Long.toString(durationMs) : null;
        if (METADATA_KEY_VIDEO_WIDTH.equals(key))
            return width > 0 ? Integer.toString(width) : null;
        if (METADATA_KEY_VIDEO_HEIGHT.equals(key))
            return height > 0 ? Integer.toString(height) : null;
        return null;
    }

    /**
     * timeUs and option are ignored, so every call gives the same fill, unlike the library, which
     * decodes the frame near the requested time.
     */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        if (!hasSource)
            return null;
        Bitmap b = Bitmap.createBitmap(width > 0 ? width : 320, height > 0 ? height : 180, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.DKGRAY);
        return b;
    }

    public void release() {
        hasSource = false;
    }

    private static InputStream open(String path) throws IOException {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection c = (HttpURLConnection) new URL(path).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Range", "bytes=0-" + (URL_READ_LIMIT - 1));
            int code = c.getResponseCode();
            if (code < 200 || code > 299) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            return new Limited(c.getInputStream(), URL_READ_LIMIT);
        }
        File f = new File("file".equalsIgnoreCase(scheme) ? uri.getPath() : path);
        return new FileInputStream(f);
    }

    /** Walks the boxes up to end bytes, going into 'moov' and 'trak'; returns once 'moov' is read. */
    private boolean readBoxes(DataInputStream in, long end) throws IOException {
        long pos = 0;
        while (pos + 8 <= end) {
            long size = in.readInt() & 0xffffffffL;
            String type = fourCC(in.readInt());
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header)
                throw new EOFException("bad box");
            long body = size - header;
            if (type.equals("moov") || type.equals("trak")) {
                readBoxes(in, body);
                if (type.equals("moov"))
                    return true;
            } else if (type.equals("mvhd")) {
                int version = in.readUnsignedByte();
                skip(in, 3);
                skip(in, version == 1 ? 16 : 8);
                long timescale = in.readInt() & 0xffffffffL;
                long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                if (timescale > 0)
                    durationMs = duration * 1000 / timescale;
                skip(in, body - (version == 1 ? 32 : 20));
            } else if (type.equals("tkhd")) {
                int version = in.readUnsignedByte();
                skip(in, 3);
                int before = version == 1 ? 32 : 20;   // times, track id, reserved, duration
                skip(in, before + 52);                 // reserved, layer, group, volume, reserved, matrix
                int w = in.readInt() >>> 16, h = in.readInt() >>> 16;
                if (width == 0 && w > 0 && h > 0) {
                    width = w;
                    height = h;
                }
                skip(in, body - (4 + before + 52 + 8));
            } else {
                skip(in, body);
            }
            pos += size;
        }
        if (end != Long.MAX_VALUE)
            skip(in, end - pos);
        return false;
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                in.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    private static String fourCC(int v) {
        return new String(new char[]{(char) (v >>> 24 & 0xff), (char) (v >>> 16 & 0xff), (char) (v >>> 8 & 0xff), (char) (v & 0xff)});
    }

    /** Ends the stream after limit bytes. */
    private static final class Limited extends InputStream {
        private final InputStream in;
        private long left;

        Limited(InputStream in, long limit) {
            this.in = in;
            this.left = limit;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0)
                return -1;
            int b = in.read();
            if (b >= 0)
                left--;
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (left <= 0)
                return -1;
            int n = in.read(buf, off, (int) Math.min(len, left));
            if (n > 0)
                left -= n;
            return n;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
