/*
 * Describes one episode: display data (id, title, image, source, date, type, number) plus playback
 * and storage state (status, play position, viewed flag, path, duration and isFromJK). Both field
 * constructors set id to -1 and clear the playback state to zero, false and an empty path. The
 * shorter one also sets date and type to empty strings. toBundle and the Bundle constructor use
 * the same thirteen keys, so changing a key in one needs the same change in the other.
 */
package mx.ralririo.core.models;

import android.os.Bundle;

public class EpisodeInfo {

    public int id;
    public String title;
    public String image;
    public String source;
    public String date;
    public String type;
    public int number;

    public int status;
    public int playPosition;
    public boolean isViewed;
    public String path;
    public int duration;
    public boolean isFromJK;

    public EpisodeInfo(String title, String image, String source, int episodeNumber, String date, String type) {
        this.id = -1;
        this.title = title;
        this.image = image;
        this.source = source;
        this.number = episodeNumber;
        this.date = date;
        this.type = type;
        // Playback state starts cleared: status 0, position 0, not viewed, an empty path and zero
        // duration.
        this.status = 0;
        this.playPosition = 0;
        this.isViewed = false;
        this.path = "";
        this.duration = 0;
        this.isFromJK = false;
    }

    public EpisodeInfo(String title, String image, String source, int episodeNumber) {
        this.id = -1;
        this.title = title;
        this.image = image;
        this.source = source;
        this.number = episodeNumber;
        this.date = "";
        this.type = "";
        this.status = 0;
        this.playPosition = 0;
        this.isViewed = false;
        this.path = "";
        this.duration = 0;
        this.isFromJK = false;
    }

    /**
     * A missing key yields the Bundle default of 0, false or null, so an empty bundle gives id 0
     * rather than the -1 the other constructors use.
     */
    public EpisodeInfo(Bundle bundle) {
        this.id = bundle.getInt("id");
        this.title = bundle.getString("title");
        this.image = bundle.getString("image");
        this.source = bundle.getString("source");
        this.number = bundle.getInt("number");
        this.date = bundle.getString("date");
        this.type = bundle.getString("type");
        this.status = bundle.getInt("status");
        this.playPosition = bundle.getInt("playPosition");
        this.isViewed = bundle.getBoolean("isViewed");
        this.path = bundle.getString("path");
        this.duration = bundle.getInt("duration");
        this.isFromJK = bundle.getBoolean("isFromJK");
    }

    /**
     * Only number is set, to -1; the strings stay null, unlike the field constructors, which give
     * empty path, date and type.
     */
    public EpisodeInfo() {
        number = -1;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt("id", this.id);
        bundle.putString("title", this.title);
        bundle.putString("image", this.image);
        bundle.putString("source", this.source);
        bundle.putInt("number", this.number);
        bundle.putString("date", this.date);
        bundle.putString("type", this.type);
        bundle.putInt("status", this.status);
        bundle.putInt("playPosition", this.playPosition);
        bundle.putBoolean("isViewed", this.isViewed);
        bundle.putString("path", this.path);
        bundle.putInt("duration", this.duration);
        bundle.putBoolean("isFromJK", this.isFromJK);

        return bundle;
    }
}
