/*
 * Extends an anime entry with detail fields and its episode list. It is built one of three ways:
 * from a plain AnimeInfo with the details blanked to empty strings, zeros and an empty list; as a
 * copy of another summary; or from a Bundle that the base constructor reads first. Each copy is
 * made field by field, so a new field must be added to every constructor or it stays at its
 * default.
 */
package mx.ralririo.core.models;

import android.os.Bundle;

import mx.ralririo.core.lists.EpisodesList;

public class AnimeSummary extends AnimeInfo {

    public float rating;
    public int myRate;
    public String imageExtra;
    public String type;
    public String genres;
    public String premerieAt;
    public String finishedAt;
    public int lastUpdate;
    public int duration;
    public int episodes;
    public int jkid;
    public boolean isFavorite;
    public EpisodesList episodesList;

    /**
     * The implicit base no-arg constructor runs first and sets status to unknown, which the copied
     * status then replaces; rating is never assigned here and stays at 0.
     */
    public AnimeSummary(AnimeInfo animeInfo) {
        this.id = animeInfo.id;
        this.title = animeInfo.title;
        this.source = animeInfo.source;
        this.status = animeInfo.status;
        this.image = animeInfo.image;
        this.synopsis = animeInfo.synopsis;

        this.imageExtra = "";
        this.type = "";
        this.genres = "";
        this.premerieAt = "";
        this.finishedAt = "";
        this.lastUpdate = 0;
        this.duration = 0;
        this.episodes = 0;
        this.isFavorite = false;
        this.myRate = 0;
        this.jkid = 0;

        this.episodesList = new EpisodesList();
    }

    public AnimeSummary(AnimeSummary summary) {
        this.id = summary.id;
        this.title = summary.title;
        this.source = summary.source;
        this.status = summary.status;
        this.image = summary.image;
        this.synopsis = summary.synopsis;
        this.rating = summary.rating;
        this.myRate = summary.myRate;
        this.imageExtra = summary.imageExtra;
        this.episodes = summary.episodes;
        this.type = summary.type;
        this.genres = summary.genres;
        this.premerieAt = summary.premerieAt;
        this.finishedAt = summary.finishedAt;
        this.lastUpdate = summary.lastUpdate;
        this.duration = summary.duration;
        this.isFavorite = summary.isFavorite;
        this.jkid = summary.jkid;
        // A new EpisodesList is built from the source's list, so the copy and the original never
        // share the same list object.
        this.episodesList = new EpisodesList(summary.episodesList);
    }

    public AnimeSummary(Bundle bundle) {
        super(bundle);
        this.type = bundle.getString("type");
        this.genres = bundle.getString("genres");
        this.premerieAt = bundle.getString("premerieAt");
        this.finishedAt = bundle.getString("finishedAt");
        this.lastUpdate = bundle.getInt("lastUpdate");
        this.duration = bundle.getInt("duration");
        this.episodes = bundle.getInt("episodes");
        // The value is read under the key imageCover, not imageExtra; rating and jkid are not read
        // from the bundle and stay at 0.
        this.imageExtra = bundle.getString("imageCover");
        this.isFavorite = bundle.getBoolean("isFavorite");
        this.myRate = bundle.getInt("myRate");
        // The episode list is built from the whole bundle that the base fields were read from, not
        // from a nested entry.
        this.episodesList = new EpisodesList(bundle);
    }
}
