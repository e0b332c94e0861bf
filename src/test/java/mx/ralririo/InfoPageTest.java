/*
 * Exercises InfoPage, the page that shows one anime's info header and its episode list, in a
 * Robolectric app talking over REST to the stub ApiServer. Each test reaches the page as the app
 * would: it signs in, stores anime and episodes through the app's own parser and repositories, and
 * opens the page with the anime's bundle. It then reads the rows, dialogs, snackbars and menus, or
 * the player and download services. settle idles the main looper after each UI step, and
 * Host.waitFor covers work that finishes on background threads. The last tests check InfoAdapter
 * paging, RalriRio parsing and EpisodesRepository account handling without opening a page.
 */
package mx.ralririo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mx.ralririo.adapterViews.InfoAdapter;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.pages.player.MediaPlayerPage;
import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {
    /**
     * Base URL that every REST call here extends with an endpoint name such as GoogleLogin/,
     * GetCovers/ or GetEpisodes/.
     */
    private static final String API = "https://media-app.example/api/v1/";
    /**
     * Account name the tests sign in with; two tests remove the SYNC account by this exact name.
     */
    private static final String USER = "info-page@example.com";

    private Application app;
    /**
     * Token returned by the login in signIn, passed to each authorized query the tests make
     * themselves.
     */
    private String token;
    /**
     * Both services are kept so tests can read what the page asked of them: the player's playlist
     * and current episode, and the download queue.
     */
    private MediaService player;
    private DownloadService downloads;

    /**
     * The server starts once for the whole class; one test stops it and restarts it in a finally
     * block so that later steps still find it.
     */
    @BeforeClass
    public static void server() {
        ApiServer.start();
    }

    /** Signs in as SplashPage.finishLogin does: GoogleLogin's token on a SYNC account. */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // No token yet, so null is passed; the remaining arguments are name and value pairs for
        // the POST body.
        RESTResponse login = NetworkUtils.restQuery(API + "GoogleLogin/", null, "POST",
                "IdToken", "id-token", "Email", USER, "Password", "secreto");
        // The login's message is a JSON object, and its token field is the value stored on the
        // account and used by the tests.
        token = new JSONObject(login.getMessage()).getString("token");
        Account account = new Account(USER, "mx.ralririo.android.SYNC");
        AccountManager am = AccountManager.get(app);
        // The account has to exist before setAuthToken is called on it, so these two calls cannot
        // be swapped.
        am.addAccountExplicitly(account, "secreto", null);
        am.setAuthToken(account, "default", token);
        // SplashPage keeps the token in a static field, which would otherwise carry a value over
        // from an earlier test; clearing it makes the app read the token from the account again.
        Field cached = SplashPage.class.getDeclaredField("userAccessToken");
        cached.setAccessible(true);
        cached.set(null, null);
        // Created after sign-in, and registered by Host.service so that the page's bindService
        // calls receive these very instances.
        player = Host.service(MediaService.class);
        downloads = Host.service(DownloadService.class);
    }

    // ---- how the app gets there ----

    /** The anime as the main page's covers list stores it (RalriRio parser into the anime table). */
    private AnimeInfo listed(String source) {
        // GetCovers/ is sent with the signed-in token, as the main page would send it.
        RESTResponse covers = NetworkUtils.restQuery(API + "GetCovers/", token, "POST");
        // The parser stores every cover in the anime table while returning them, so the chosen
        // AnimeInfo is also the stored row that later tests read back.
        for (AnimeInfo a : RalriRio.getInstancia().newGetAnimesCover(covers.getMessage(), AnimeRepository.get(app))) {
            if (a.source.equals(source)) {
                return a;
            }
        }
        // A source the server does not list ends the test here rather than opening a page for
        // nothing.
        throw new AssertionError(source + " not listed");
    }

    private InfoPage open(AnimeInfo anime) {
        // The bundle from toBundle carries the anime as the intent's extras; setup runs the
        // activity through create, start and resume.
        InfoPage page = Robolectric.buildActivity(InfoPage.class,
                new Intent(app, InfoPage.class).putExtras(anime.toBundle())).setup().get();
        // A page that closes itself never hides its loading ring, so isFinishing also ends the
        // wait; the closing cases depend on this.
        Host.waitFor(() -> page.isFinishing()
                || page.findViewById(R.id.loadingRing).getVisibility() == View.GONE);
        // Idles once more so that work posted when loading ended, such as binding rows and showing
        // dialogs, has run before the caller asserts.
        settle();
        return page;
    }

    /** An episode as a download left it: at status 4 its file, at status 1 its folder. */
    private EpisodeInfo downloaded(String source, int number, int status) throws Exception {
        // Only the source is filled in; the parser then puts the episodes from GetEpisodes/ into
        // anime.episodesList and stores them.
        AnimeSummary anime = new AnimeSummary(new AnimeInfo(0, "", "", source, "", ""));
        RalriRio.getInstancia().getOnlyEpisodesNeko(NetworkUtils.restQuery(API + "GetEpisodes/", token, "POST",
                "Source", source).getMessage(), anime, EpisodesRepository.get(app));
        // Numbers are 1-based, so episode 2 is index 1; this holds when the list runs in order
        // from episode 1.
        EpisodeInfo episode = anime.episodesList.get(number - 1);
        File file = new File(app.getExternalFilesDir(null), source + "-" + number + ".nk4");
        // Only status 4 creates the file, since the || skips createNewFile otherwise; a file left
        // behind from before makes createNewFile return false and fails the test.
        assertTrue(status != 4 || file.createNewFile());
        episode.status = status;
        // Status 4 points at the file itself; status 1 points at its folder, the external files
        // directory.
        episode.path = status == 4 ? file.getAbsolutePath() : file.getParent();
        // addOrUpdateUser is the call that keeps the user's state of an episode, such as its
        // status, path and isViewed.
        EpisodesRepository.get(app).addOrUpdateUser(episode);
        return episode;
    }

    private static void settle() {
        // Advances the main looper's clock by 200 ms, so posts delayed by up to that much run as
        // well as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi info, connected or disconnected; setting it alone notifies nobody, so the
        // broadcast that follows is what the page's receiver reacts to.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    // ---- what the page shows ----

    private static RecyclerView list(InfoPage page) {
        // The page's single RecyclerView: the header at position 0, episode rows from position 1.
        return page.findViewById(R.id.recyclerView);
    }

    private static View row(InfoPage page, int position) {
        RecyclerView rv = list(page);
        rv.scrollToPosition(position);
        settle();
        // findViewHolderForAdapterPosition returns only holders that are laid out, so the position
        // is scrolled to and settled first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(InfoPage page, int position, int id) {
        return ((TextView) row(page, position).findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // The most recent dialog from any window; the cast holds because the page's dialogs are
        // MaterialDialogs.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        // null when no dialog has been shown, so tests can assert that none appeared.
        return dialog() == null ? null : dialog().getTitleView().getText().toString();
    }

    /**
     * Gathers the text of every snackbar still attached under the page layout, not only the newest
     * one, so a contains check still passes after another snackbar appears.
     */
    private static List<String> snackbars(InfoPage page) {
        List<String> texts = new ArrayList<>();
        collect(page.findViewById(R.id.infopage_layout), texts);
        return texts;
    }

    /**
     * Walks the tree depth-first, collecting texts in layout order.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Opens a row's menu (its "more" button) and picks the entry with that title. */
    private static void menu(InfoPage page, int position, String title) {
        // The "more" button opens a popup menu, which is idled so it is on screen before it is
        // searched.
        row(page, position).findViewById(R.id.buttonMore).performClick();
        settle();
        // The popup lives in a window of its own, outside the activity's view tree, so every
        // window's root view is searched for its ListView.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView items = find(root, ListView.class);
            if (items == null) {
                continue;
            }
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                    // Clicking the item by position dispatches to the menu's listener; no item
                    // view or id is needed for that.
                    items.performItemClick(null, i, 0);
                    settle();
                    return;
                }
            }
        }
        // Fails when no open list holds the title, for example when the row does not offer that
        // entry in its current state.
        throw new AssertionError("no menu entry " + title);
    }

    /**
     * Returns the first view of that type found depth-first, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the paths ----

    @Test
    public void firstOpenShowsTheInfoPagesSortsAndShares() throws Exception {
        // The header row is position 0, so its fields are read from row 0.
        InfoPage page = open(listed("ruta-de-viento"));
        assertEquals("Serie", text(page, 0, R.id.tipo));
        assertEquals("Finalizado", text(page, 0, R.id.estado));
        assertEquals("30", text(page, 0, R.id.episodios));
        assertEquals("24 min por episodio.", text(page, 0, R.id.duracion));
        assertEquals("Accion, Aventura, Fantasia", text(page, 0, R.id.generos));
        assertEquals("Primavera", text(page, 0, R.id.temporada));
        assertEquals("2019", text(page, 0, R.id.ani_year));
        // 26 is the header plus the first page of 25 episodes out of 30.
        assertEquals(26, list(page).getAdapter().getItemCount());
        assertEquals("Ruta de Viento - 1", text(page, 1, R.id.textGroup));

        // Scrolling far past the end makes the list load its next page: 31 is the header plus all
        // 30 episodes.
        list(page).scrollBy(0, 100000);
        settle();
        assertEquals(31, list(page).getAdapter().getItemCount());
        assertEquals("Ruta de Viento - 30", text(page, 30, R.id.textGroup));
        // shown again from its first page, the list pages on from the second
        network(true);
        // The connectivity broadcast reloads the list back to its first page of 26; scrolling from
        // the top again must reach 31 once more.
        assertEquals(26, list(page).getAdapter().getItemCount());
        list(page).scrollToPosition(0);
        settle();
        list(page).scrollBy(0, 100000);
        settle();
        assertEquals(31, list(page).getAdapter().getItemCount());

        ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_sort, 0);
        settle();
        assertEquals(26, list(page).getAdapter().getItemCount());
        assertEquals("Ruta de Viento - 30", text(page, 1, R.id.textGroup));

        // ShareActionProvider keeps its share intent in ActivityChooserModel, whose get(Context,
        // String) and getIntent are reached by reflection using the default history file name.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method intent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        Intent share = (Intent) intent.invoke(get.invoke(null, page, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The shared text is RalriRio.HOSTv1 followed by the anime's source between slashes.
        assertEquals(RalriRio.HOSTv1 + "/ruta-de-viento/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reopenedKeepsTheStoredInfoWhenTheServiceSaysItIsUpdated() {
        AnimeInfo listed = listed("piratas-del-cielo");
        // The first open fetches the info and stores it, which sets lastUpdate.
        open(listed).finish();
        AnimeSummary stored = AnimeRepository.get(app).get(listed);
        assertTrue(stored.lastUpdate > 0);
        // Changes only the copy stored on the device; if reopening fetched the info again, this
        // synopsis would be overwritten and the assertion would fail.
        stored.synopsis = "Guardada en el equipo.";
        AnimeRepository.get(app).addOrUpdate(stored);

        InfoPage page = open(listed);
        assertEquals("Guardada en el equipo.", text(page, 0, R.id.sinopsis));
        // 6 is the header plus this anime's five episodes.
        assertEquals(6, list(page).getAdapter().getItemCount());
        assertNull(dialogTitle());
    }

    @Test
    public void unreachableInfoShowsTheStoredEpisodesOrClosesWithoutThem() throws Exception {
        // a source the service does not know answers 404: a page seen before keeps its cache
        AnimeSummary gone = new AnimeSummary(new AnimeInfo(901, "Retirado", "", "retirado", "Ya no está.", "finished"));
        // Gives the stored anime a type and a lastUpdate, which the bare anime at the end of this
        // test lacks; that one closes with NO_CACHE instead.
        gone.type = "TV";
        gone.lastUpdate = 1;
        AnimeRepository.get(app).addOrUpdate(gone);
        for (int n = 1; n <= 3; n++) {
            EpisodesRepository.get(app).addOrUpdate(new EpisodeInfo("Retirado - " + n, "", "retirado", n));
        }
        // Reading back through the repository yields the stored episodes, 1 to 3, as rows that
        // addOrUpdateUser can update.
        AnimeSummary cached = new AnimeSummary(gone);
        EpisodesRepository.get(app).getLocalEpisodes(cached);
        EpisodeInfo seen = cached.episodesList.get(1);
        seen.isViewed = true;
        EpisodesRepository.get(app).addOrUpdateUser(seen);
        // Episode 1 is marked downloaded at an empty file, so its row has no frame to show.
        EpisodeInfo unreadable = cached.episodesList.get(0);
        File empty = new File(app.getExternalFilesDir(null), "retirado-1.nk4");
        assertTrue(empty.createNewFile());
        unreadable.status = 4;
        unreadable.path = empty.getAbsolutePath();
        EpisodesRepository.get(app).addOrUpdateUser(unreadable);

        InfoPage page = open(gone);
        assertFalse(page.isFinishing());
        // 4 is the header plus the three stored episodes.
        assertEquals(4, list(page).getAdapter().getItemCount());
        assertEquals("Modo desconectado", dialogTitle());
        // Position 2 is episode 2, the one marked viewed.
        assertEquals("Visto", text(page, 2, R.id.textGroup2));
        // a downloaded file with no length to take a frame from shows the no-video image
        ImageView image = row(page, 1).findViewById(R.id.imageView1);
        // The row image is set after work done off the main thread, so the test waits for it
        // rather than checking at once.
        Host.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.novideomagen);
        // Episode 1's download state is cleared again so that it is no longer marked downloaded at
        // the empty file.
        unreadable.status = 0;
        unreadable.path = "";
        EpisodesRepository.get(app).addOrUpdateUser(unreadable);

        // seen before and opened while the service is unreachable: once the network returns,
        // the service's list is shown and its episodes play
        AnimeInfo listed = listed("piratas-del-cielo");
        // This first open stores the info and episodes that the offline open will fall back on.
        open(listed).finish();
        ApiServer.stop();
        InfoPage offline;
        try {
            offline = open(listed);
        } finally {
            ApiServer.start();
        }
        // Keeps the list object so that the wait below can tell by identity when a new list has
        // been assigned.
        Object stale = ((AnimeSummary) ReflectionHelpers.getField(offline, "mAnime")).episodesList;
        network(true);
        Host.waitFor(() -> ((AnimeSummary) ReflectionHelpers.getField(offline, "mAnime")).episodesList != stale);
        // Sleeps in real time so background threads can post their results before the looper is
        // idled again.
        Thread.sleep(200);
        settle();
        menu(offline, 2, "Reproducir");
        // Row 2 is episode 2, so the player's current episode is number 2.
        assertEquals(2, player.getCurrentEpisode().number);

        // only stored by a list, without its info: nothing to show
        AnimeInfo bare = new AnimeInfo(902, "Sin datos", "", "sin-datos", "", "finished");
        // add stores only what a list gives, without the info, so the page has nothing to show and
        // closes.
        AnimeRepository.get(app).add(bare);
        InfoPage closed = open(bare);
        assertTrue(closed.isFinishing());
        // NO_CACHE is the result code the page sets when it closes for that reason.
        assertEquals(InfoPage.NO_CACHE, shadowOf(closed).getResultCode());
    }

    @Test
    public void noListOnTheServiceTakesTheAlternateSite() {
        InfoPage page = open(listed("cancion-del-bosque"));
        assertEquals("¿Anime no disponible?", dialogTitle());
        // 7 is the header plus six episodes, the last of which is at position 6.
        assertEquals(7, list(page).getAdapter().getItemCount());
        assertEquals("Cancion del Bosque Lejano - 6", text(page, 6, R.id.textGroup));

        // not stored on the device: the service's 151 for its info leads there too
        InfoPage unstored = open(new AnimeInfo(107, "Memoria del Mar Quieto", "", "memoria-del-mar", "", "finished"));
        assertEquals("¿Anime no disponible?", dialogTitle());
        assertEquals(5, list(unstored).getAdapter().getItemCount());
        assertEquals("Memoria del Mar Quieto - 4", text(unstored, 4, R.id.textGroup));
    }

    @Test
    public void notAiredYetSaysComingSoon() {
        InfoPage page = open(listed("flor-nocturna"));
        // The dialog may come after loading ends, so the test waits for it.
        Host.waitFor(() -> dialog() != null);
        assertEquals("Próximamente", dialogTitle());
        assertEquals("Por estrenar", text(page, 0, R.id.estado));
    }

    @Test
    public void theHeartAddsAndRemovesTheFavourite() {
        AnimeInfo listed = listed("alas-de-hierro");
        InfoPage page = open(listed);
        // The heart sits in the header row; the first click adds the favourite, and the stored
        // favourite with id 103 equals the listed anime.
        row(page, 0).findViewById(R.id.add_favorite).performClick();
        settle();
        assertTrue(snackbars(page).contains("Se ha añadido Alas de Hierro: La Pelicula a favoritos..."));
        assertEquals(listed, FavoritesRepository.get(app).getAll().getById(103));

        // A second click on the same heart removes it, leaving the favourites empty.
        row(page, 0).findViewById(R.id.add_favorite).performClick();
        settle();
        assertTrue(snackbars(page).contains("Se ha eliminado Alas de Hierro: La Pelicula de favoritos..."));
        assertTrue(FavoritesRepository.get(app).getAll().isEmpty());
    }

    @Test
    public void ratingSendsUserRateAndStoresTheScore() throws Exception {
        // another user's rate makes the mean a fraction
        String other = new JSONObject(NetworkUtils.restQuery(API + "GoogleLogin/", null, "POST", "IdToken", "x",
                "Email", "info-page-other@example.com", "Password", "otro").getMessage()).getString("token");
        NetworkUtils.restQuery(API + "UserRate/", other, "POST", "AnimeID", "102", "Rate", "5", "OldRate", "0");
        AnimeInfo listed = listed("academia-estelar");
        InfoPage page = open(listed);

        // The rate button opens a dialog holding a RatingBar; setting 4 and pressing the positive
        // button sends the rate.
        row(page, 0).findViewById(R.id.show_rate).performClick();
        settle();
        ((RatingBar) dialog().getCustomView().findViewById(R.id.rating_bar)).setRating(4);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The rate is sent off the main thread; the message gives the old rate, 0, and the new
        // one, 4.
        Host.waitFor(() -> snackbars(page).contains("Nueva calificación para Academia Estelar Nanairo de 0 a 4..."));
        // The service's own score is read back to compare with what the page shows and what it
        // stored.
        float score = (float) new JSONArray(NetworkUtils.restQuery(API + "GetAnime/", token, "POST",
                "Source", "academia-estelar").getMessage()).getJSONObject(0).getDouble("rating");
        assertEquals(4.5f, score, 0.001f);
        // The header shows String.valueOf of the float, so 4.5 shows as "4.5".
        assertEquals(String.valueOf(score), text(page, 0, R.id.rating));
        assertEquals(4, AnimeRepository.get(app).get(listed).myRate);
        assertEquals(score, AnimeRepository.get(app).get(listed).rating, 0.001f);
        assertEquals(listed, RatedRepository.get(app).getAll().getById(102));

        // a rate the service refuses leaves its score; the page shows the server's one
        AnimeSummary shown = AnimeRepository.get(app).get(listed);
        // Puts a wrong local score on the object so that the check can see it replaced by the
        // server's.
        shown.rating = 1;
        // Called directly with rate 9 and old rate 4, a rate the service refuses.
        page.onRatingSync(shown, 9, 4);
        Host.waitFor(() -> snackbars(page).contains("No se ha podido calificar Academia Estelar Nanairo intenta de nuevo..."));
        assertEquals(score, shown.rating, 0.001f);
        assertEquals(score, AnimeRepository.get(app).get(listed).rating, 0.001f);
    }

    @Test
    public void episodeMenuQueuesGoesToDownloadsMarksAndDeletes() throws Exception {
        EpisodeInfo saved = downloaded("piratas-del-cielo", 2, 4);
        File savedFile = new File(saved.path);
        saved.path = "file://" + saved.path; // the form Utils.getLocalFilePath also reads
        EpisodesRepository.get(app).addOrUpdateUser(saved);
        // Episode 4 is queued: status 1, with its folder as path.
        EpisodeInfo queued = downloaded("piratas-del-cielo", 4, 1);
        InfoPage page = open(listed("piratas-del-cielo"));

        // Row 1 is episode 1; choosing download first asks for storage permission.
        menu(page, 1, "Descargar");
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // delivers the result to the page itself.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Agregando a Cola", ShadowToast.getTextOfLatestToast());
        // Download 0 is the first one queued, episode 1.
        assertEquals("Piratas del Cielo Gris - 1", downloads.getDownloadById(0).title);

        // Row 4 is the queued episode 4, whose menu offers the downloads page.
        menu(page, 4, "Ir a descargas");
        assertEquals(DownloadPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Row 5 is episode 5; once marked viewed its title is struck through, and the stored copy
        // at index 4 is viewed.
        menu(page, 5, "Marcar como visto");
        assertTrue((((TextView) row(page, 5).findViewById(R.id.textGroup)).getPaintFlags()
                & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        AnimeSummary stored = new AnimeSummary(new AnimeInfo(106, "", "", "piratas-del-cielo", "", ""));
        EpisodesRepository.get(app).getLocalEpisodes(stored);
        assertTrue(stored.episodesList.get(4).isViewed);

        // Row 2 is the downloaded episode 2; deleting it asks for confirmation first.
        menu(page, 2, "Eliminar");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertFalse(savedFile.exists());
        // Once deleted, the row hides its saved path, and the stored episode is back to status 0
        // with an empty path.
        assertEquals(View.GONE, row(page, 2).findViewById(R.id.savedPath).getVisibility());
        stored = new AnimeSummary(new AnimeInfo(106, "", "", "piratas-del-cielo", "", ""));
        EpisodesRepository.get(app).getLocalEpisodes(stored);
        assertEquals(0, stored.episodesList.get(1).status);
        assertEquals("", stored.episodesList.get(1).path);

        // the download ran meanwhile and made the anime a favourite: that and the queue are undone,
        // or the next test's DownloadService would take them up
        Host.waitFor(() -> FavoritesRepository.get(app).getAll().getById(106) != null);
        FavoritesRepository.get(app).remove(new AnimeSummary(FavoritesRepository.get(app).getAll().getById(106)));
        for (EpisodeInfo episode : new EpisodeInfo[] {downloads.getDownloadById(0), queued}) {
            episode.status = 0;
            episode.path = "";
            EpisodesRepository.get(app).addOrUpdateUser(episode);
        }
    }

    @Test
    public void reproducirLoadsTheListIntoThePlayer() {
        InfoPage page = open(listed("piratas-del-cielo"));
        // Row 3 is episode 3: the whole list of five goes to the player, which starts at episode 3
        // and opens MediaPlayerPage.
        menu(page, 3, "Reproducir");
        assertEquals(5, player.getPlayListSize());
        assertEquals(3, player.getCurrentEpisode().number);
        assertEquals(MediaPlayerPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineOnlyDownloadedEpisodesStayPlayable() throws Exception {
        downloaded("piratas-del-cielo", 2, 4);
        // Episode 3 is stored as downloaded, but its file is deleted, so only episode 2 still has
        // its file.
        assertTrue(new File(downloaded("piratas-del-cielo", 3, 4).path).delete());
        InfoPage page = open(listed("piratas-del-cielo"));
        // While online, an episode without a file is still enabled.
        assertTrue(row(page, 1).isEnabled());

        network(true); // what Android's sticky connectivity broadcast tells a new receiver
        network(false);
        assertEquals("Modo desconectado", dialogTitle());
        // Rebinds the rows so that they reflect the offline state.
        list(page).getAdapter().notifyDataSetChanged();
        settle();
        // Offline, episode 1 has no file and is disabled, episode 2 keeps its file and its saved
        // path, and episode 3, whose file is gone, is disabled.
        assertFalse(row(page, 1).isEnabled());
        assertEquals("No disponible sin conexión", text(page, 1, R.id.textGroup2));
        assertTrue(row(page, 2).isEnabled());
        assertEquals(View.VISIBLE, row(page, 2).findViewById(R.id.savedPath).getVisibility());
        assertFalse(row(page, 3).isEnabled());
        // Clicking a disabled row shows the no-connection dialog.
        row(page, 1).performClick();
        assertEquals("Sin conexión a internet", dialogTitle());

        // Once the network is back, the rebound row 1 is enabled again.
        network(true);
        list(page).getAdapter().notifyDataSetChanged();
        settle();
        assertTrue(row(page, 1).isEnabled());
    }

    // ---- the rules the paths rest on ----

    @Test
    public void pagesHold25EpisodesTheHeaderCountsAllAndSortingStartsAgainFromTheFirst() {
        // The adapter is tested on its own with a listener that does nothing.
        InfoAdapter adapter = new InfoAdapter(new InfoAdapter.OnEpisodeClickListener() {
            public void onEpisodeClick(EpisodeInfo episode) {}
            public boolean onMenuItemClick(int itemPos, MenuItem item, EpisodeInfo episode) { return true; }
            public void onRatingSync(AnimeSummary detalles, int rate, int oldrate) {}
            public void onFavoriteSync(AnimeSummary detalles, boolean sync, boolean newFav) {}
        });
        // 50 episodes are listed against a total of 60, with a duration of 70 minutes.
        AnimeSummary anime = new AnimeSummary(new AnimeInfo(1, "Cincuenta", "", "cincuenta", "", "currently"));
        anime.type = "TV";
        anime.episodes = 60;
        anime.duration = 70;
        for (int n = 1; n <= 50; n++) {
            anime.episodesList.add(new EpisodeInfo("Cincuenta - " + n, "", "cincuenta", n));
        }
        adapter.addNewList(anime);
        // Again the header plus one page of 25.
        assertEquals(26, adapter.getItemCount());
        RecyclerView.ViewHolder header = adapter.onCreateViewHolder(
                new FrameLayout(new ContextThemeWrapper(app, R.style.AppTheme)), adapter.getItemViewType(0));
        adapter.onBindViewHolder(header, 0);
        // Here the header shows the listed count over the total, 50 of 60.
        assertEquals("50/60", ((TextView) header.itemView.findViewById(R.id.episodios)).getText().toString());
        // 70 minutes is 1 hour and 10 minutes.
        assertEquals("1hr. y 10 min.", ((TextView) header.itemView.findViewById(R.id.duracion)).getText().toString());
        List<int[]> inserted = new ArrayList<>();
        // Records each inserted range as start and count, to check where the next page goes.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) {
                inserted.add(new int[] {start, count});
            }
        });
        // Page 2 is inserted after the header and the first 25, so it starts at 26 and counts 25,
        // making 51 in all.
        adapter.loadMoreEpisodes(2);
        settle();
        assertEquals(51, adapter.getItemCount());
        assertArrayEquals(new int[] {26, 25}, inserted.get(0));
        // Page 3 would start past episode 50, so it adds nothing.
        adapter.loadMoreEpisodes(3);
        assertEquals(51, adapter.getItemCount());

        // Reversing returns to the first page, with episode 50 at position 1; reversing again puts
        // episode 1 back there.
        adapter.reverseEpisodes();
        assertEquals(26, adapter.getItemCount());
        assertEquals("50", adapter.getSectionName(1));
        adapter.reverseEpisodes();
        assertEquals("1", adapter.getSectionName(1));
    }

    @Test
    public void anAnimeWhoseRatingIsNoNumberGivesNoInfo() throws Exception {
        // Every field is filled in, but rating is an empty string rather than a number, and for
        // this the parser returns null.
        JSONObject anime = new JSONObject().put("id", 952).put("title", "Sin Nota").put("synopsis", "").put("image", "")
                .put("type", "TV").put("status", "finished").put("episodes", 1).put("duration", 24).put("genre", "")
                .put("premiere", "").put("ending", "").put("myRate", 0).put("last_update", 1).put("rating", "");
        assertNull(RalriRio.getInstancia().getMoreInfoNeko(new JSONArray().put(anime).toString(),
                new AnimeSummary(new AnimeInfo(952, "", "", "sin-nota", "", "")), null));
    }

    @Test
    public void theStoredInfoIsReadForAFavouriteNotStoredAndWithTheAccountGone() {
        AnimeInfo unstored = new AnimeInfo(950, "Sin Guardar", "", "sin-guardar", "", "finished");
        // The anime is a favourite but has no row in the anime table.
        FavoritesRepository.get(app).add(new AnimeSummary(unstored));
        assertNull(AnimeRepository.get(app).get(unstored));

        // the account removed from the device's settings while the app was away
        AnimeInfo listed = listed("ruta-de-viento");
        // With the SYNC account gone, the page closes and starts an activity whose AccountRemoved
        // extra is true.
        AccountManager.get(app).removeAccountExplicitly(new Account(USER, "mx.ralririo.android.SYNC"));
        InfoPage page = open(listed);
        assertTrue(page.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("AccountRemoved", false));
    }

    @Test
    public void anAccountNameWithCapitalsReadsBackItsEpisodeState() {
        AccountManager am = AccountManager.get(app);
        am.removeAccountExplicitly(new Account(USER, "mx.ralririo.android.SYNC"));
        // The same user signed in under an account name with capitals.
        am.addAccountExplicitly(new Account("Info-Page@Example.com", "mx.ralririo.android.SYNC"), "secreto", null);
        EpisodesRepository episodes = EpisodesRepository.get(app);
        EpisodeInfo episode = new EpisodeInfo("Mayusculas - 1", "", "mayusculas", 1);
        // The episode is stored first, then the user's viewed state is added to it, and reading
        // back must find that state under the capitalised account.
        episodes.addOrUpdate(episode);
        episode.isViewed = true;
        episodes.addOrUpdateUser(episode);
        AnimeSummary anime = new AnimeSummary(new AnimeInfo(951, "", "", "mayusculas", "", ""));
        episodes.getLocalEpisodes(anime);
        assertTrue(anime.episodesList.get(0).isViewed);
    }
}
