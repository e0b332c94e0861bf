package mx.ralririo.core.lists;

import mx.ralririo.core.models.AnimeInfo;

public class AnimesList extends PagedList<AnimeInfo> {

    public static AnimesList empty() {
        return new AnimesList();
    }

    /**
     * Copies the first entries into a new list. Zero or a negative count gives an empty list; a
     * count past the size gives all entries.
     */
    public AnimesList first(int firsts) {
        AnimesList animesList = new AnimesList();
        for (int i = 0; i < firsts && i < this.size(); i++) {
            animesList.add(this.get(i));
        }
        return animesList;
    }

    /**
     * Returns the position of the first entry with this id, or -1 when none matches.
     */
    public int indexOf(int id) {
        for (int i = 0; i < this.size(); i++) {
            if (this.get(i).id == id)
                return i;
        }
        return -1;
    }

    public boolean inRange(int pos) {
        return pos >= 0 && pos < this.size();
    }

    /**
     * Returns the first entry with this id, or null when absent.
     */
    public AnimeInfo getById(int id) {
        for (AnimeInfo anime : this) {
            if (anime.id == id)
                return anime;
        }
        return null;
    }
}
