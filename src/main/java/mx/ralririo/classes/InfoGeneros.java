package mx.ralririo.classes;

/**
 * One genre of the genres list: its id, title, source, how many animes it has and its image.
 */
public class InfoGeneros {
    private int genreId;
    private String title;
    private String source;
    private int animesCount;
    private String imagen;

    public void setGenreId(int genreId) {
        this.genreId = genreId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getAnimesCount() {
        return animesCount;
    }

    public void setAnimesCount(int animesCount) {
        this.animesCount = animesCount;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }
}
