/*
 * Robolectric tests of episode playback as the app's pages start it, advancing Robolectric's
 * main-looper clock to move playback forward. Each test signs a new user in against the stub API
 * server, asks MediaService to load one or more episodes, and builds MediaPlayerPage from the
 * intent the service started. The checks cover falling over to the next server, stored positions
 * and the viewed flag (down to the user_episodes row in the database), the paused notification,
 * the popup window, going on to the next episode, and a forced logout on an unknown token.
 * newProcess clears static state before every test, so each test sees a fresh user token and a
 * fresh episodes repository. Downloaded episodes are made by copying a clip and patching its movie
 * header so its duration reads 20 minutes.
 */
package mx.ralririo.pages.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import mx.ralririo.Host;
import mx.ralririo.InfoPage;
import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.StorageHelper;
import mx.ralririo.core.lists.EpisodesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.services.mediaplayer.RemoteControlClientReceiver;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.videolan.libvlc.MediaPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubs.api.ApiServer;

/**
 * Playback as the pages start it: MediaService.loadAndCreate* fetches the episode's servers from
 * stubs/api, opens MediaPlayerPage, which plays through the libVLC stand-in on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerPageTest {
    /**
     * Set again in newProcess for each test.
     */
    private Application app;

    @BeforeClass
    public static void server() {
        ApiServer.start();
    }

    /**
     * Each test is a new process for the app: the signed-in user's token and the episodes
     * repository (with its database of the previous test) that it keeps for the process are
     * forgotten.
     */
    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both fields are static and outlive a single test; setting them to null makes the next
        // lookup build them again for this test's user and database.
        forget(SplashPage.class, "userAccessToken");
        forget(EpisodesRepository.class, "sInstanceRef");
    }

    private static void forget(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        // setAccessible allows private fields to be written, and null works as the target only
        // because these fields are static.
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Signs in a new user as SplashPage does (GoogleLogin, then the sync account) and starts the service. */
    private MediaService signedIn() throws Exception {
        // nanoTime keeps each email unique, so the stub server registers a new user on every call.
        String email = "player-" + System.nanoTime() + "@example.com";
        // Posts the same form fields SplashPage's Google login sends; the token is read from the
        // JSON body of the reply.
        RESTResponse login = NetworkUtils.restQuery("https://media-app.example/api/v1/GoogleLogin/", null, "POST",
                "IdToken", "idtoken-" + email, "Email", email, "Password", "clave");
        return withAccount(email, new JSONObject(login.getMessage()).getString("token"));
    }

    /**
     * Any token string is accepted here; anUnknownTokenForcesTheLogout passes one the server does
     * not know.
     */
    private MediaService withAccount(String email, String token) {
        AccountManager am = AccountManager.get(app);
        Account account = new Account(email, "mx.ralririo.android.SYNC");
        am.addAccountExplicitly(account, "clave", null);
        am.setAuthToken(account, "default", token);
        // The service is obtained only after the account exists.
        return Host.service(MediaService.class);
    }

    /** The page the service asked for, built from its intent. */
    private ActivityController<MediaPlayerPage> startedPlayer() {
        // MediaService opens the player through the application, so the started intent is read
        // from the application's shadow, and the test fails if that intent is not for
        // MediaPlayerPage.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerPage.class.getName(), intent.getComponent().getClassName());
        // setup() runs the page through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MediaPlayerPage.class, intent).setup();
    }

    private static String text(MediaPlayerPage page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void play(Duration duration) {
        // idleFor moves the main looper's clock forward by the duration and runs everything that
        // falls due on the way, which is how playback time advances in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static EpisodeInfo episode(String source, int number) {
        // Titles take the form "Episodio n", which the title and notification checks compare
        // against.
        return new EpisodeInfo("Episodio " + number, "", source, number);
    }

    /** A downloaded episode: clip-a with its movie header saying 20 minutes. */
    private EpisodeInfo downloaded(String source, int number) throws Exception {
        // The path is relative, so the tests must run from a directory that contains stubs/api.
        byte[] mp4 = Files.readAllBytes(new File("stubs/api/media/clip-a.mp4").toPath());
        // Its 'mvhd' is version 0: flags and two times, then the time scale and the duration.
        int timescale = new String(mp4, "ISO-8859-1").indexOf("mvhd") + 4 + 12;
        ByteBuffer header = ByteBuffer.wrap(mp4);
        // The buffer wraps the same array, so this write changes mp4 itself; duration = 20 * 60 *
        // timescale gives 1200 seconds whatever the scale (with a time scale of 1000, the duration
        // becomes 1,200,000).
        header.putInt(timescale + 4, 20 * 60 * header.getInt(timescale));
        // Written to the app's files directory under a source-number name, so each test's episode
        // gets its own file.
        File file = new File(app.getFilesDir(), source + "-" + number + ".nk4");
        Files.write(file.toPath(), mp4);
        EpisodeInfo episode = episode(source, number);
        episode.status = 4;
        // The episode points at the patched copy, not at the original clip.
        episode.path = file.getPath();
        return episode;
    }

    /** InfoPage as the covers of the main page open it, with its anime's episodes shown. */
    private InfoPage infoPage(String source) {
        // Fetches the covers with the signed-in user's token and parses them into AnimeRepository
        // before InfoPage opens.
        RESTResponse covers = NetworkUtils.restQuery("https://media-app.example/api/v1/GetCovers/", SplashPage.getUserToken(app), "POST");
        for (AnimeInfo anime : RalriRio.getInstancia().newGetAnimesCover(covers.getMessage(), AnimeRepository.get(app))) {
            if (anime.source.equals(source)) {
                InfoPage page = Robolectric.buildActivity(InfoPage.class, new Intent(app, InfoPage.class).putExtras(anime.toBundle())).setup().get();
                // The episodes are shown once the loading ring is gone.
                Host.waitFor(() -> page.findViewById(R.id.loadingRing).getVisibility() == View.GONE);
                return page;
            }
        }
        // Fails with the source as the message when the covers do not include it.
        throw new AssertionError(source);
    }

    private static View row(InfoPage page, int position) {
        RecyclerView rv = page.findViewById(R.id.recyclerView);
        // Scrolling and then idling lays the row out; without that,
        // findViewHolderForAdapterPosition returns null for a position that is off screen.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entry of a row's episode menu (its "more" button). */
    private static void menu(InfoPage page, int position, String entry) {
        row(page, position).findViewById(R.id.buttonMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu opens in its own window, so every root window is searched for a ListView whose
        // items are MenuItems with the requested title.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView items = root instanceof ViewGroup ? list((ViewGroup) root) : null;
            for (int i = 0; items != null && i < items.getAdapter().getCount(); i++) {
                if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(entry)) {
                    items.performItemClick(null, i, 0);
                    return;
                }
            }
        }
        // Fails with the entry's title as the message when no open menu has it.
        throw new AssertionError(entry);
    }

    private static ListView list(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first search that returns the first ListView found under the group, or null
            // when there is none.
            ListView found = child instanceof ListView ? (ListView) child : child instanceof ViewGroup ? list((ViewGroup) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void playsFromInfoPageAndInfoPageShowsItViewed() throws Exception {
        MediaService service = signedIn();
        // The download service is started too, before InfoPage is opened.
        Host.service(DownloadService.class);
        InfoPage info = infoPage("piratas-del-cielo");
        // Row 3 is episode 3, as the number check below confirms.
        menu(info, 3, "Reproducir");
        ActivityController<MediaPlayerPage> player = startedPlayer();
        // Its first server is a redirect-type page naming clip-b, 4 s long.
        Host.waitFor(service::isPlaying);
        assertEquals(3, service.getCurrentEpisode().number);
        // 4000 ms is clip-b's 4-second length.
        assertEquals(4000, service.getLength());

        // Closed 2 s before its end, the episode is viewed; opened again, InfoPage says so.
        play(Duration.ofSeconds(2));
        // finish() is called before the lifecycle runs, so isFinishing() is already true during
        // pause, stop and destroy.
        player.get().finish();
        player.pause().stop().destroy();
        assertTrue(service.getCurrentEpisode().isViewed);
        // A newly opened InfoPage must show the row as "Visto".
        assertEquals("Visto", ((TextView) row(infoPage("piratas-del-cielo"), 3).findViewById(R.id.textGroup2)).getText().toString());
    }

    @Test
    public void failsOverFromAFailingServerToTheNext() throws Exception {
        MediaService service = signedIn();
        // Episode 1's first server (Zulu) answers 404; the second (Bravo) has clip-a, 3 s long.
        service.loadAndCreateItem(episode("ruta-de-viento", 1));
        MediaPlayerPage page = startedPlayer().get();
        Host.waitFor(service::isPlaying);
        // 3000 ms is clip-a, so the second server was used.
        assertEquals(3000, service.getLength());
        assertEquals("Episodio 1", text(page, R.id.player_title));
        // The page stays open once the fail-over has succeeded.
        assertFalse(page.isFinishing());
    }

    @Test
    public void storesThePositionAndMarksTheEpisodeViewed() throws Exception {
        MediaService service = signedIn();
        EpisodeInfo episode = downloaded("ruta-de-viento", 5);
        service.loadAndCreateItem(episode);
        ActivityController<MediaPlayerPage> player = startedPlayer();
        Host.waitFor(service::isPlaying);
        // 20 * 60000 = 1,200,000 ms, the duration patched into the copied header.
        assertEquals(20 * 60000, service.getLength());

        // Leaving the player at 10 min pauses it on the service, with its notification; the
        // position is stored 2 s back and the episode is not viewed yet.
        play(Duration.ofMinutes(10));
        long left = service.getTime();
        assertEquals(Utils.millisToString(20 * 60000), text(player.get(), R.id.player_length));
        // The seek bar may trail the service's time by up to one second.
        assertEquals(left, ((SeekBar) player.get().findViewById(R.id.player_seekbar)).getProgress(), 1000);
        player.pause().stop();
        assertFalse(service.isPlaying());
        // Pausing at 10 of 20 minutes stores the position two seconds back, which is only half the
        // episode and not yet viewed.
        assertEquals(left - 2000, episode.playPosition);
        assertFalse(episode.isViewed);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the pause, so its id and this episode's title are
        // polled for.
        Host.waitFor(() -> shadowOf(nm).getNotification(585) != null
                && "Episodio 5".equals(shadowOf(nm).getNotification(585).extras.getString(Notification.EXTRA_TITLE)));

        // A media button plays it again; at 16 min (past 75 %) closing the player marks it viewed.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // An ACTION_UP play/pause key event sent through the receiver resumes playback on the
        // service.
        new RemoteControlClientReceiver().onReceive(app, button);
        Host.waitFor(service::isPlaying);
        // restart() and resume() bring the page back to the foreground after its earlier stop.
        player.restart().resume();
        // Another 6 minutes make 16 of 20, which is 80 % of the episode.
        play(Duration.ofMinutes(6));
        long closed = service.getTime();
        player.get().finish();
        player.pause().stop().destroy();
        assertEquals(closed - 2000, episode.playPosition);
        assertTrue(episode.isViewed);
        // The stored row must match the episode object: the same position and viewed.
        assertUserRow(episode, closed - 2000, true);

        // Played again, it starts from there; closed within 5 s of the end, its position is reset.
        service.loadAndCreateItem(episode);
        player = startedPlayer();
        // Playback must resume at or past the stored position rather than from zero.
        Host.waitFor(() -> service.isPlaying() && service.getTime() >= closed - 2000);
        // 20 * 60000 - 3000 = 1,197,000 ms, 3 seconds before the end, which lies inside the
        // 5-second window.
        service.seek(20 * 60000 - 3000);
        player.get().finish();
        player.pause().stop().destroy();
        assertEquals(0, episode.playPosition);
        assertTrue(episode.isViewed);
        assertUserRow(episode, 0, true);
    }

    private void assertUserRow(EpisodeInfo episode, long position, boolean viewed) {
        // The last matching row is read, because more than one row may exist for an episode id.
        try (Cursor c = new StorageHelper(app).getReadableDatabase().query("user_episodes", null,
                "episodeid=?", new String[]{String.valueOf(episode.id)}, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals(position, c.getInt(c.getColumnIndex("play_position")));
            assertEquals(viewed ? 1 : 0, c.getInt(c.getColumnIndex("is_viewed")));
        }
    }

    @Test
    public void pausedOnTheServiceWithoutItsCoverItsNotificationShows() throws Exception {
        MediaService service = signedIn();
        // onStartCommand is called directly, without going through Client.
        service.onStartCommand(new Intent(app, MediaService.class), 0, 1);   // started in the foreground, as Client does
        EpisodeInfo episode = downloaded("ruta-de-viento", 7);
        episode.image = "https://cdn.service.example/videos/missing.jpg";   // its cover cannot be loaded (404)
        service.loadAndCreateItem(episode);
        ActivityController<MediaPlayerPage> player = startedPlayer();
        Host.waitFor(service::isPlaying);
        player.pause().stop();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(nm).getNotification(585) != null
                && "Episodio 7".equals(shadowOf(nm).getNotification(585).extras.getString(Notification.EXTRA_TITLE)));
        // The player's notification channel must have low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("NK_NOTF_PLAYER2").getImportance());
    }

    @Test
    public void thePopupKeepsPlayingAndTouchingItReturnsToThePlayer() throws Exception {
        MediaService service = signedIn();
        EpisodeInfo episode = downloaded("ruta-de-viento", 6);
        service.loadAndCreateItem(episode);
        ActivityController<MediaPlayerPage> player = startedPlayer();
        Host.waitFor(service::isPlaying);

        // Overlay drawing is allowed before the popup button is pressed.
        ShadowSettings.setCanDrawOverlays(true);
        player.get().findViewById(R.id.player_popup).performClick();
        // Switching to the popup finishes the player page while the service keeps playing.
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        assertTrue(service.isPlayingPopup());
        assertTrue(service.isPlaying());
        // The shadow of the service's window manager lists the views added to it; the popup is
        // taken as the last one.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = wm.getViews();
        View popup = windows.get(windows.size() - 1);

        // Touching the video closes the popup and opens the player, which goes on from there.
        play(Duration.ofMinutes(2));
        // Position before the touch; the reopened player must go on from at least two seconds
        // before it.
        long left = service.getTime();
        popup.findViewById(R.id.popup_surface).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlayingPopup());
        // Touching the popup's surface removes its view from the window manager.
        assertFalse(wm.getViews().contains(popup));
        startedPlayer();
        Host.waitFor(() -> service.isPlaying() && service.getTime() >= left - 2000);
    }

    @Test
    public void aRedirectPageThatCannotBeReadGivesWayToTheNextServer() throws Exception {
        MediaService service = signedIn();
        // A default ResponseCache sees the responses of URLConnection requests; put throws for the
        // redirect server's host, so reading those pages fails.
        ResponseCache.setDefault(new ResponseCache() {   // the redirect-type server's pages fail
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Returning null means nothing is ever served from this cache.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) throws IOException {
                if (uri.getHost().equals("sendvid.com"))
                    throw new IOException("refused");
                return null;
            }
        });
        try {
            // Episode 3's first server is a redirect-type page; the second (Bravo) has clip-a, 3 s long.
            service.loadAndCreateItem(episode("piratas-del-cielo", 3));
            startedPlayer();
            Host.waitFor(service::isPlaying);
            // 3000 ms is clip-a from the second server.
            assertEquals(3000, service.getLength());
        } finally {
            // The default cache is cleared in finally so later tests are not affected, even on
            // failure.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void anErrorOfTheLastMediaWhileTheNextEpisodeIsFetchedStopsIt() throws Exception {
        MediaService service = signedIn();
        // The private player is read through reflection so the test can watch its media being set
        // and cleared.
        Field f = MediaService.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        MediaPlayer player = (MediaPlayer) f.get(service);
        service.load(episode("ruta-de-viento", 1));   // its first server is gone
        // Waits until the first episode's media is loaded.
        Host.waitFor(() -> player.getMedia() != null);
        ApiServer.stop();   // the media fails, and so does fetching the next episode's servers
        try {
            service.play();
            service.load(episode("ruta-de-viento", 4));
            // The player's media being cleared shows that the service stopped.
            Host.waitFor(() -> player.getMedia() == null);
        } finally {
            // Restarted in finally so later tests still have the server.
            ApiServer.start();
        }
        // With the server back, the same episode loads and plays again.
        service.load(episode("ruta-de-viento", 4));
        Host.waitFor(() -> player.getMedia() != null);
        service.play();
        Host.waitFor(service::isPlaying);
    }

    @Test
    public void restartingTheServiceStopsItFirst() {
        MediaService.Client.restartService(app);
        // Both the stop and the start are recorded on the application's shadow, each checked as
        // the next of its kind.
        assertEquals(MediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MediaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void goesOnToTheNextEpisodeAndClosesAfterTheLast() throws Exception {
        MediaService service = signedIn();
        EpisodesList list = new EpisodesList();
        list.add(episode("ruta-de-viento", 4));
        list.add(episode("ruta-de-viento", 5));
        // Index 0 starts the list at episode 4.
        service.loadAndCreate(list, 0);
        ActivityController<MediaPlayerPage> player = startedPlayer();
        Host.waitFor(service::isPlaying);

        // Played to its end, episode 4 is viewed and the service opens the player for episode 5.
        play(Duration.ofSeconds(4));
        assertTrue(list.get(0).isViewed);
        // newIntent hands the player intent the service started for episode 5 to the page that is
        // already open.
        player.newIntent(shadowOf(app).getNextStartedActivity());
        Host.waitFor(service::isPlaying);
        // assertSame checks that the service plays the same object held in the list, not a copy.
        assertSame(list.get(1), service.getCurrentEpisode());
        assertEquals("Episodio 5", text(player.get(), R.id.player_title));

        // There is no episode after the last: the next button closes the player.
        player.get().findViewById(R.id.player_next).performClick();
        // Idling lets the click's posted work run before the page is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void anEpisodeWithoutVideoOnTheServicePlaysFromTheAlternateSite() throws Exception {
        MediaService service = signedIn();
        // Episode 8 answers "150"; the alternate site has it (clip-c, 5 s long).
        service.loadAndCreateItem(episode("academia-estelar", 8));
        startedPlayer();
        Host.waitFor(service::isPlaying);
        // 5000 ms is clip-c, the alternate site's file.
        assertEquals(5000, service.getLength());
    }

    @Test
    public void withoutServersThePlayerClosesWithNoVideoUri() throws Exception {
        MediaService service = signedIn();
        // An episode of the alternate site ("150" from the service) that the site does not have.
        EpisodeInfo episode = episode("memoria-del-mar", 5);
        // isFromJK marks the episode as one of the alternate site's.
        episode.isFromJK = true;
        service.loadAndCreateItem(episode);
        MediaPlayerPage page = startedPlayer().get();
        Host.waitFor(page::isFinishing);
        // The page finishes with the NO_VIDEO_URI result code.
        assertEquals(MediaPlayerPage.NO_VIDEO_URI, shadowOf(page).getResultCode());
    }

    @Test
    public void anUnknownTokenForcesTheLogout() {
        // "desconocido" is a token the stub server has never issued.
        MediaService service = withAccount("player-403@example.com", "desconocido");
        service.loadAndCreateItem(episode("ruta-de-viento", 4));
        MediaPlayerPage page = startedPlayer().get();
        Host.waitFor(page::isFinishing);
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashPage.class.getName(), splash.getComponent().getClassName());
        // The same RemoteLogout flag that SplashPageTest follows to the sign-in button.
        assertTrue(splash.getBooleanExtra("RemoteLogout", false));
    }
}
