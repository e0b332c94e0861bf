/*
 * Adds download progress to an episode: a status code, percent done, speed, an id and a paused
 * flag. One constructor copies every EpisodeInfo field and starts the download fields at zero and
 * not paused. The other copies every field of another DownloadSummary, base and download alike.
 * Both copy field by field, so a field added to EpisodeInfo stays at its default here unless it is
 * added to both constructors.
 */
package mx.ralririo.core.models;

public class DownloadSummary extends EpisodeInfo {

    public int downloadStatus;
    public int downloadPorcent; // 0 - 100%
    public double downloadSpeed;
    public int downloadId;
    public boolean downloadPaused;

    /**
     * The implicit EpisodeInfo no-arg constructor first sets number to -1, and the copied number
     * then replaces it.
     */
    public DownloadSummary(EpisodeInfo episodeInfo) {
        this.id = episodeInfo.id;
        this.title = episodeInfo.title;
        this.source = episodeInfo.source;
        this.status = episodeInfo.status;
        this.image = episodeInfo.image;
        this.number = episodeInfo.number;
        this.path = episodeInfo.path;
        this.type = episodeInfo.type;
        this.duration = episodeInfo.duration;
        this.date = episodeInfo.date;
        this.playPosition = episodeInfo.playPosition;
        this.isViewed = episodeInfo.isViewed;
        this.isFromJK = episodeInfo.isFromJK;

        downloadStatus = 0;
        downloadPorcent = 0;
        downloadSpeed = 0;
        downloadId = 0;
        downloadPaused = false;
    }

    /**
     * The copy is a separate object, so updating its progress or paused flag leaves the source
     * summary unchanged.
     */
    public DownloadSummary(DownloadSummary downloadSummary) {
        this.id = downloadSummary.id;
        this.title = downloadSummary.title;
        this.source = downloadSummary.source;
        this.status = downloadSummary.status;
        this.image = downloadSummary.image;
        this.number = downloadSummary.number;
        this.path = downloadSummary.path;
        this.type = downloadSummary.type;
        this.duration = downloadSummary.duration;
        this.date = downloadSummary.date;
        this.playPosition = downloadSummary.playPosition;
        this.isViewed = downloadSummary.isViewed;
        this.isFromJK = downloadSummary.isFromJK;
        
        downloadStatus = downloadSummary.downloadStatus;
        downloadPorcent = downloadSummary.downloadPorcent;
        downloadSpeed = downloadSummary.downloadSpeed;
        downloadId = downloadSummary.downloadId;
        downloadPaused = downloadSummary.downloadPaused;
    }
}
