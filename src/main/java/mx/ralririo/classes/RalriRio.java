/*
 * Turns JSON text from the service into the app's anime, episode, video and genre models. Each
 * parse method takes the raw response plus a list, model or repository to fill, and passes a
 * repository's entries to it only when that repository is non-null. Parse errors are caught inside
 * each method, so callers learn of failure only from a null, false, 0 or 2 result, or from a
 * shorter list. Some methods change their caller's model in place, so a model can be half updated
 * even when the call reports failure.
 */
package mx.ralririo.classes;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.Log;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.lists.AnimesList;
import mx.ralririo.core.lists.EpisodesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.EpisodeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalriRio {
    public static String HOSTv1 				= "https://media-site.example";

    /**
     * Shared instance, created the first time getInstancia is called and reused after that.
     */
    private static RalriRio instancia;

    /**
     * Creates the instance lazily on first use and returns that same object on every later call.
     */
    public static RalriRio getInstancia() {
        if(instancia == null) {
            instancia = new RalriRio();
        }
        return instancia;
    }

    /**
     * Expects an object with an integer total_count and an items array. Each item becomes an
     * AnimeInfo that is stored in the repository, if one is given, and then appended to
     * listadoAnimes. If an item lacks a field, the JSONException stops the loop. Items read before
     * it stay in both the list and the repository, and the total already read is still returned.
     * For example, with total_count 40 and a third item missing synopsis, two anime are kept and
     * 40 is returned. If total_count itself cannot be read, the result is 0.
     */
    public int recibirBusqueda(String json, AnimesList listadoAnimes, AnimeRepository animeRepository) {
        int totalCount = 0;
        try {
            JSONObject respuestaJSON = new JSONObject(json);
            totalCount = respuestaJSON.getInt("total_count");
            JSONArray animesJSON = respuestaJSON.getJSONArray("items");
            for (int i = 0; i < animesJSON.length(); i++) {
                AnimeInfo mAnime = new AnimeInfo();
                JSONObject animeJ = animesJSON.getJSONObject(i);
                mAnime.id = animeJ.getInt("id");
                mAnime.source = animeJ.getString("source");
                mAnime.title = animeJ.getString("title");
                mAnime.image = animeJ.getString("image");
                mAnime.status = animeJ.getString("status");
                mAnime.synopsis = animeJ.getString("synopsis");
                if (animeRepository != null){
                    animeRepository.add(mAnime);
                }
                listadoAnimes.add(mAnime);


            }
            return totalCount;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return totalCount;
    }

    /**
     * Every array element overwrites the same mAnime, so the last element's values are what the
     * caller sees. Each element is still saved through addOrUpdate as it is read.
     */
    public AnimeSummary getMoreInfoNeko(String json, AnimeSummary mAnime, AnimeRepository animeRepository) {
        try {
            Log.d("getMoreInfoNeko","Obteniendo Lista");
            // An empty array skips the loop and returns mAnime unchanged rather than null.
            JSONArray animesJSON = new JSONArray(json);
            for (int i = 0; i < animesJSON.length(); i++) {
                JSONObject animeJ = animesJSON.getJSONObject(i);
                int id= animeJ.getInt("id");
                String title = animeJ.getString("title");
                String descripcion = animeJ.getString("synopsis");
                String portada = animeJ.getString("image");
                String type = animeJ.getString("type");
                String status = animeJ.getString("status");
                int episodes = animeJ.getInt("episodes");
                int duration = animeJ.getInt("duration");
                String genres = animeJ.getString("genre");
                String premiere = animeJ.getString("premiere");
                String finished =animeJ.getString("ending");
                int myRate = animeJ.getInt("myRate");
                int timeLast = animeJ.getInt("last_update");
                String ratingS = animeJ.getString("rating");
                mAnime.id = id;
                mAnime.title = title;
                mAnime.synopsis = descripcion;
                mAnime.image = portada;
                // The rating comes as a string, so "4.5" becomes 4.5f. A non-numeric value throws
                // NumberFormatException and makes the method return null. Fields set from earlier
                // elements remain on mAnime even then.
                mAnime.rating = Float.parseFloat(ratingS);
                mAnime.type = type;
                mAnime.genres = genres;
                mAnime.premerieAt = premiere;
                mAnime.finishedAt = finished;
                mAnime.lastUpdate = timeLast;
                mAnime.episodes = episodes;
                mAnime.status = status;
                mAnime.duration = duration;
                mAnime.myRate = myRate;
                if (animeRepository != null){
                    animeRepository.addOrUpdate(mAnime);
                }

            }
            return mAnime;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a list of playable sources for one episode. If the episode is already downloaded,
     * the list holds only the local file. Otherwise it is built from the first response element.
     * The result is null when the array or its src list is empty, or when any JSON or IO error
     * occurs. In that case sources already built are dropped, while title and image changes made
     * to mEpisode are kept.
     */
    public ArrayList<InfoVideos> getVideoNeko(String json, EpisodeInfo mEpisode) {
        ArrayList<InfoVideos> listado = new ArrayList<>();
        try {
            // All three checks must pass before the disk is touched: a non-empty path and the
            // downloaded status. A file that no longer exists falls through to the network
            // response below.
            if (mEpisode.path !=null && !mEpisode.path.contentEquals("") && mEpisode.status == Utils.ESTADO_DESCARGADO){
                File localEpisode = new File(mEpisode.path);
                if (localEpisode.exists()){
                    Log.d("getVideoNeko","Local detectado");
                    InfoVideos mVideo = new InfoVideos();
                    mVideo.setServerName("Local");
                    mVideo.setVideoUri(Uri.parse("file://"+mEpisode.path));
                    mVideo.setUriType(InfoVideos.URI_LOCAL);
                    mVideo.setVideoQuality(InfoVideos.QUALITY_LOCAL);
                    listado.add(mVideo);
                    return listado;
                }
            }

            Log.d("getVideoNeko","Obteniendo Video");
            JSONArray capJSON = new JSONArray(json);
            if (capJSON.length() > 0) {
                // Only the first element is read; any further elements in the array are ignored.
                JSONObject capituloJ = capJSON.getJSONObject(0);
                JSONArray videosJ = capituloJ.getJSONArray("src");
                if (videosJ.length() == 0) {
                    return null;
                }
                // The response only fills in title and image when the episode does not have them
                // yet. An empty image string from the response is replaced with a fixed
                // placeholder picture.
                if (mEpisode.title == null){
                    mEpisode.title = capJSON.getJSONObject(0).getString("title");
                }
                if (mEpisode.image == null || mEpisode.image.contentEquals("")){
                    String image = capJSON.getJSONObject(0).getString("image");
                    if (!image.contentEquals("")){
                        mEpisode.image = image;
                    } else {
                        mEpisode.image = "https://cdn.media-site.example/assets/images/videos/noimagen.png";
                    }

                }
                for (int i = 0; i < videosJ.length(); i++) {
                    String redirectUrl;
                    String url;
                    String server ;
                    String quality ;
                    int urlType;

                    JSONObject videoJ = videosJ.getJSONObject(i);
                    // For isFromJK episodes the stream field is a relative path. It is prefixed
                    // and resolved through followRedirects, whose IOException aborts the whole
                    // list. Server, quality and URI type are then fixed values instead of being
                    // read from the entry.
                    if (mEpisode.isFromJK) {
                        redirectUrl = "https://jkanime.net/" + videoJ.getString("stream");
                        url = NetworkUtils.followRedirects(redirectUrl);
                    } else {
                        url = videoJ.getString("stream");
                    }

                    if (mEpisode.isFromJK) {
                        server = "Kilo";
                    } else {
                        server = videoJ.getString("server");
                    }
                    if (mEpisode.isFromJK) {
                        quality = "SD";
                    } else {
                        quality = videoJ.getString("quality");
                    }
                    if (mEpisode.isFromJK) {
                        urlType = 0;
                    } else {
                        urlType = videoJ.getInt("urltype");
                    }
                    InfoVideos mVideo = new InfoVideos();
                    Log.d("getVideoNeko", server + ": " + url);
                    // The visible name joins server and quality, so a fixed-server source shows as
                    // "Kilo SD".
                    mVideo.setServerName(server + " " + quality);
                    mVideo.setVideoUri(Uri.parse(url));
                    mVideo.setUriType(urlType);
                    // Only the exact string "HD" maps to QUALITY_HD; any other value, including
                    // "hd", is treated as SD.
                    if (quality.contentEquals("HD")){
                        mVideo.setVideoQuality(InfoVideos.QUALITY_HD);
                    } else {
                        mVideo.setVideoQuality(InfoVideos.QUALITY_SD);
                    }
                    listado.add(mVideo);
                }
                return listado;
            }else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends one InfoGeneros per array element to listadoGeneros and returns true once every
     * element has been read. The title is read from the key titulo. On a malformed element it
     * returns false, but the genres added before that element stay in the list.
     */
    public boolean getAnimesGenres(String json, List<InfoGeneros> listadoGeneros) {
        try {
            Log.d("getAnimesGenres","Obteniendo Episodios");
            JSONArray generosJSON = new JSONArray(json);
            for (int i = 0; i < generosJSON.length(); i++) {
                JSONObject generoJ = generosJSON.getJSONObject(i);
                InfoGeneros mGenero = new InfoGeneros();
                mGenero.setGenreId(generoJ.getInt("id"));
                mGenero.setTitle(generoJ.getString("titulo"));
                mGenero.setSource(generoJ.getString("source"));
                mGenero.setAnimesCount(generoJ.getInt("animes"));
                mGenero.setImagen(generoJ.getString("image"));
                listadoGeneros.add(mGenero);
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Result codes: 1 when parsing finishes, 2 when the text is not a JSON array, and 0 when an
     * entry fails before any episode has been added. The episode list is replaced only for a
     * non-empty array. An empty array leaves the previous list in place and still returns 1.
     */
    public int getOnlyEpisodesNeko(String json, AnimeSummary mAnime, EpisodesRepository repository) {
        try {
            Log.d("getOnlyEpisodesNeko","Obteniendo Episodios");
            JSONArray episodiosJ = new JSONArray(json);
            if (episodiosJ.length() > 0) {
                mAnime.episodesList = new EpisodesList();

                for(int i = 0; i < episodiosJ.length(); i++) {
                    try {
                        JSONObject episodioJ = episodiosJ.getJSONObject(i);
                        String titulo = episodioJ.getString("title");
                        int episodio = episodioJ.getInt("number");
                        String portada;
                        // A missing image key is treated the same as an empty one, so the check
                        // below flags the episode.
                        if (episodioJ.has("image")) {
                            portada = episodioJ.getString("image");
                        } else {
                            portada ="";
                        }

                        EpisodeInfo mEpisodio = new EpisodeInfo(titulo, portada, mAnime.source, episodio);
                        // Episodes without an image are served from JK
                        if (portada.contentEquals("")){
                            // Episodes with no image are flagged isFromJK, which later sends
                            // getVideoNeko down the redirect path with fixed server and quality
                            // values.
                            mEpisodio.isFromJK = true;
                        }
                        if (repository != null){
                            repository.addOrUpdate(mEpisodio);
                        }
                        mAnime.episodesList.add(mEpisodio);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A bad first entry stops everything with 0, even if later entries are
                        // valid. Once at least one episode has been added, bad entries are skipped
                        // and the loop goes on.
                        if (mAnime.episodesList.size() <= 0) {
                            return 0;
                        }
                    }
                }
            }
            return 1;
        } catch (JSONException e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Reads recent-episode entries written with short keys (t, n, i, sl, ts, ty). It always
     * returns a list, never null. A malformed entry is skipped silently, and an unparsable
     * response yields an empty list. Each kept episode goes to the repository before the list.
     */
    public EpisodesList newGetAnimesRecients(String json, EpisodesRepository repository) {
        EpisodesList episodes = new EpisodesList();
        try {
            Log.d("RecibirAnimesRecientes","Obteniendo Lista");
            JSONArray animesJSON = new JSONArray(json);
            for (int i = 0; i < animesJSON.length(); i++) {
                try {
                    JSONObject animeJ = animesJSON.getJSONObject(i);
                    String titulo =animeJ.getString("t"); //t = title
                    int episodio = animeJ.getInt("n"); //n = number
                    String portada = animeJ.getString("i");//i = image
                    String source = animeJ.getString("sl");
                    String timestamp =  animeJ.getString("ts");
                    String type = animeJ.getString("ty");
                    EpisodeInfo mEpisodio = new EpisodeInfo(titulo,portada,source,episodio,timestamp, type);
                    if (repository != null){
                        repository.addOrUpdate(mEpisodio);
                    }
                    episodes.add(mEpisodio);
                } catch (JSONException e) {}
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  episodes;
    }

    /**
     * Builds cover anime from an array of objects. Each entry is appended to the result before it
     * is given to the repository. Entries missing any field are skipped silently. If the response
     * is not a JSON array, the list from AnimesList.empty() is returned with nothing added.
     */
    public AnimesList newGetAnimesCover(String json, AnimeRepository repository) {
        AnimesList animes = AnimesList.empty();
        try {
            Log.d("RecibirAnimesPortada","Obteniendo Lista");
            JSONArray Json = new JSONArray(json);
            for (int i = 0; i < Json.length(); i++) {
                try {
                    JSONObject animeJ = Json.getJSONObject(i);
                    int id = animeJ.getInt("id");
                    String titulo = animeJ.getString("title");
                    String portada = animeJ.getString("image");
                    String source = animeJ.getString("source");
                    String descripcion = animeJ.getString("synopsis");
                    String status = animeJ.getString("status");
                    AnimeInfo mAnime = new AnimeInfo(id,titulo,portada,source,descripcion,status);
                    animes.add(mAnime);
                    if (repository != null){
                        repository.add(mAnime);
                    }

                } catch (JSONException e) {}
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  animes;
    }

    /**
     * Reads the same short-key entry format as newGetAnimesRecients, with the same skipping of bad
     * entries and empty-list result on a parse failure. Each kept episode is saved through
     * addOrUpdate before being appended.
     */
    public EpisodesList newGetAnimesWeeklyTop(String json, EpisodesRepository repository) {
        EpisodesList episodes = new EpisodesList();
        try {
            Log.d("RecibirAnimesDestacados","Obteniendo Lista");
            JSONArray animesJSON = new JSONArray(json);
            for (int i = 0; i < animesJSON.length(); i++) {
                try {
                    JSONObject animeJ = animesJSON.getJSONObject(i);
                    String titulo =animeJ.getString("t");
                    int episodio = animeJ.getInt("n");
                    String portada = animeJ.getString("i");
                    String source = animeJ.getString("sl");
                    String timestamp =  animeJ.getString("ts");
                    String type = animeJ.getString("ty");
                    EpisodeInfo mEpisodio = new EpisodeInfo(titulo,portada,source,episodio,timestamp, type);
                    if (repository != null){
                        repository.addOrUpdate(mEpisodio);
                    }
                    episodes.add(mEpisodio);
                } catch (JSONException e) {}
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  episodes;
    }

}
