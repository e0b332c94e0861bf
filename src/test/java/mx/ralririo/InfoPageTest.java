package mx.ralririo;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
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

import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.EpisodeInfo;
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

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {
    private static final String API = "https://media-app.example/api/v1/";
    private static final String USER = "info-page@example.com";

    private Application app;
    private String token;
    private MediaService player;
    private DownloadService downloads;

    @BeforeClass
    public static void server() {
        ApiServer.start();
    }

    /** Signs in as SplashPage.finishLogin does: GoogleLogin's token on a SYNC account. */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RESTResponse login = NetworkUtils.restQuery(API + "GoogleLogin/", null, "POST",
                "IdToken", "id-token", "Email", USER, "Password", "secreto");
        token = new JSONObject(login.getMessage()).getString("token");
        Account account = new Account(USER, "mx.ralririo.android.SYNC");
        AccountManager am = AccountManager.get(app);
        am.addAccountExplicitly(account, "secreto", null);
        am.setAuthToken(account, "default", token);
        Field cached = SplashPage.class.getDeclaredField("userAccessToken");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    // ---- how the app gets there ----

    /** The anime as the main page's covers list stores it (RalriRio parser into the anime table). */
    private AnimeInfo listed(String source) {
        RESTResponse covers = NetworkUtils.restQuery(API + "GetCovers/", token, "POST");
        for (AnimeInfo a : RalriRio.getInstancia().newGetAnimesCover(covers.getMessage(), AnimeRepository.get(app))) {
            if (a.source.equals(source)) {
                return a;
            }
        }
        throw new AssertionError(source + " not listed");
    }

    private InfoPage open(AnimeInfo anime) {
        player = Host.service(MediaService.class);
        downloads = Host.service(DownloadService.class);
        InfoPage page = Robolectric.buildActivity(InfoPage.class,
                new Intent(app, InfoPage.class).putExtras(anime.toBundle())).setup().get();
        Host.waitFor(() -> page.isFinishing()
                || page.findViewById(R.id.loadingRing).getVisibility() == View.GONE);
        settle();
        return page;
    }

    /** An episode a finished download left behind: its file and its row at status 4. */
    private EpisodeInfo downloaded(String source, int number) throws Exception {
        AnimeSummary anime = new AnimeSummary(new AnimeInfo(0, "", "", source, "", ""));
        RalriRio.getInstancia().getOnlyEpisodesNeko(NetworkUtils.restQuery(API + "GetEpisodes/", token, "POST",
                "Source", source).getMessage(), anime, EpisodesRepository.get(app));
        EpisodeInfo episode = anime.episodesList.get(number - 1);
        File file = new File(app.getExternalFilesDir(null), source + "-" + number + ".nk4");
        assertTrue(file.createNewFile());
        episode.status = 4;
        episode.path = file.getAbsolutePath();
        EpisodesRepository.get(app).addOrUpdateUser(episode);
        return episode;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    // ---- what the page shows ----

    private static RecyclerView list(InfoPage page) {
        return page.findViewById(R.id.recyclerView);
    }

    private static View row(InfoPage page, int position) {
        RecyclerView rv = list(page);
        rv.scrollToPosition(position);
        settle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(InfoPage page, int position, int id) {
        return ((TextView) row(page, position).findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogTitle() {
        return dialog() == null ? null : dialog().getTitleView().getText().toString();
    }

    private static List<String> snackbars(InfoPage page) {
        List<String> texts = new ArrayList<>();
        collect(page.findViewById(R.id.infopage_layout), texts);
        return texts;
    }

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
        row(page, position).findViewById(R.id.buttonMore).performClick();
        settle();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView items = find(root, ListView.class);
            if (items == null) {
                continue;
            }
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                    items.performItemClick(null, i, 0);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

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
        InfoPage page = open(listed("ruta-de-viento"));
        assertEquals("Serie", text(page, 0, R.id.tipo));
        assertEquals("Finalizado", text(page, 0, R.id.estado));
        assertEquals("30", text(page, 0, R.id.episodios));
        assertEquals("24 min por episodio.", text(page, 0, R.id.duracion));
        assertEquals("Accion, Aventura, Fantasia", text(page, 0, R.id.generos));
        assertEquals("Primavera", text(page, 0, R.id.temporada));
        assertEquals("2019", text(page, 0, R.id.ani_year));
        assertEquals(26, list(page).getAdapter().getItemCount());
        assertEquals("Ruta de Viento - 1", text(page, 1, R.id.textGroup));

        list(page).scrollBy(0, 100000);
        settle();
        assertEquals(31, list(page).getAdapter().getItemCount());
        assertEquals("Ruta de Viento - 30", text(page, 30, R.id.textGroup));

        ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_sort, 0);
        settle();
        assertEquals(26, list(page).getAdapter().getItemCount());
        assertEquals("Ruta de Viento - 30", text(page, 1, R.id.textGroup));

        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getDeclaredMethod("get", Context.class, String.class);
        Method intent = model.getDeclaredMethod("getIntent");
        get.setAccessible(true);
        intent.setAccessible(true);
        Intent share = (Intent) intent.invoke(get.invoke(null, page, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        assertEquals(RalriRio.HOSTv1 + "/ruta-de-viento/", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
