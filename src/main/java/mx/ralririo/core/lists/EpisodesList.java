package mx.ralririo.core.lists;

import android.os.Bundle;

import mx.ralririo.core.models.EpisodeInfo;

public class EpisodesList extends PagedList<EpisodeInfo> {

    public EpisodesList() {
    }

    public EpisodesList(EpisodesList episodes) {
        addAll(episodes);
    }

    /**
     * The bundles that AnimeInfo.toBundle writes hold no episodes, so the list starts empty.
     */
    public EpisodesList(Bundle bundle) {
    }
}
