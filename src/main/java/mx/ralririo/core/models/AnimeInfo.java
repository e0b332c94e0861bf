/*
 * Holds one anime entry's id, title, image, source, synopsis and status, and round-trips them
 * through an Android Bundle. toBundle writes the same six keys that the Bundle constructor reads,
 * so renaming a key in one needs the same change in the other. Equality and hashing use only
 * source, so two entries with different ids but the same source count as equal.
 */
package mx.ralririo.core.models;

import android.os.Bundle;

public class AnimeInfo {

    /**
     * Of these status values, this class compares status only against STATUS_COMPLETED.
     */
    public static final String STATUS_UNKNOWN = "unknown";
    public static final String STATUS_COMPLETED = "finished";
    public static final String STATUS_ONGOING = "currently";
    public static final String STATUS_NOYET = "noyet";

    public int id;
    public String title;
    public String image;
    public String source;
    public String synopsis;
    public String status;

    public AnimeInfo(int id, String title, String image, String source, String synopsis, String status) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.source = source;
        this.synopsis = synopsis;
        this.status = status;
    }

    /**
     * A missing key yields the Bundle default: 0 for id and null for strings.
     */
    public AnimeInfo(Bundle bundle) {
        this.id = bundle.getInt("id");
        this.title = bundle.getString("title");
        this.image = bundle.getString("image");
        this.source = bundle.getString("source");
        this.synopsis = bundle.getString("synopsis");
        this.status = bundle.getString("status");
    }

    public AnimeInfo() {
        status = STATUS_UNKNOWN;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putInt("id", this.id);
        bundle.putString("title", this.title);
        bundle.putString("image", this.image);
        bundle.putString("source", this.source);
        bundle.putString("synopsis", this.synopsis);
        bundle.putString("status", this.status);

        return bundle;
    }

    public boolean isCompleted() {
        // True only for the finished value; the ongoing, not-yet and unknown values all give
        // false.
        return status.contentEquals(STATUS_COMPLETED);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnimeInfo animeInfo = (AnimeInfo) o;
        // When source is null, the two are equal only if the other source is also null; otherwise
        // they are equal when the sources match under equals.
        return !(source != null ? !source.equals(animeInfo.source) : animeInfo.source != null);
    }

    @Override
    public int hashCode() {
        // Equality depends only on the source, so the hash does too
        return source != null ? source.hashCode() : 0;
    }
}
