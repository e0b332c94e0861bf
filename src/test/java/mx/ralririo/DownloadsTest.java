/*
 * Robolectric tests that drive the download flow end to end against ApiServer. Each test queues
 * episodes through the queue helper, lets DownloadService fetch them, and checks the files,
 * statuses, DownloadPage rows and the service's notifications. signIn runs before every test and
 * gives each one its own account, token and service. The DownloadSummary objects that queue
 * returns are the service's own mList entries, so the conditions given to Host.waitFor read status
 * and downloadPaused as the service changes them. Tap sits in the JDK's response cache to hold,
 * refuse, drop or replace video transfers, and tearDown releases it so no thread stays blocked.
 */
package mx.ralririo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.Principal;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

import mx.ralririo.adapterViews.DownloadAdapter;
import mx.ralririo.classes.InfoVideos;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.core.models.DownloadSummary;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.api.ApiServer;

/** Episodes queued as InfoPage queues them, downloaded by DownloadService, shown by DownloadPage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Base address of the service calls that signIn and stored make; ApiServer answers them.
     */
    private static final String API = "https://media-app.example/api/v1/";
    /**
     * The bytes each finished download is compared with; read loads them once, when the class
     * loads.
     */
    private static final byte[] CLIP_A = read("clip-a.mp4"), CLIP_B = read("clip-b.mp4"), CLIP_C = read("clip-c.mp4");

    @Rule public final TestName name = new TestName();
    private Application app;
    private String token;
    private File folder;
    private DownloadService service;
    private ActivityController<DownloadPage> page;
    /**
     * One Tap per test, installed in signIn and released in tearDown.
     */
    private final Tap tap = new Tap();

    @BeforeClass
    public static void server() {
        // Started once for the whole class; tests that stop it start it again in a finally block.
        ApiServer.start();
    }

    /** A signed-in account (as SplashPage.finishLogin adds it), no storage chosen, the service created. */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String email = name.getMethodName().toLowerCase() + "@descargas.example";
        RESTResponse login = NetworkUtils.restQuery(API + "GoogleLogin/", null, "POST",
                "IdToken", "id-" + email, "Email", email, "Password", "clave");
        // The GoogleLogin reply's message is a JSON object, and its token field is the session
        // token that stored sends.
        token = new JSONObject(login.getMessage()).getString("token");
        AccountManager am = AccountManager.get(app);
        Account account = new Account(email, "mx.ralririo.android.SYNC");
        am.addAccountExplicitly(account, "clave", null);
        am.setAuthToken(account, "default", token);
        Host.storage();
        // With no DOWNLOADS_PATH set, downloads are expected to land here; the tests check file
        // paths and file counts against this folder.
        folder = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files");
        service = Host.service(DownloadService.class);
        // From here on, every URLConnection in the JVM consults tap, both to look up answers and
        // to copy bodies into it.
        ResponseCache.setDefault(tap);
    }

    @After
    public void tearDown() {
        // Unset first so that later tests do not reach this test's tap.
        ResponseCache.setDefault(null);
        // Frees any download thread still waiting in Tap's write, so no thread stays blocked after
        // the test.
        tap.release.countDown();
        // Only the tests that called openPage have set page.
        if (page != null)
            page.pause().stop().destroy();
    }

    @Test
    public void queuedEpisodesDownloadOneAfterTheOtherAndTheDoneNotificationOpensTheEpisode() throws Exception {
        // Released up front, so no transfer is held in this test.
        tap.release.countDown();
        openPage();
        DownloadSummary first = queue("academia-estelar", 1);
        DownloadSummary alternate = queue("academia-estelar", 8);   // "150": from the alternate site
        assertEquals(2, alternate.status);
        // Status values as these tests read them: 1 running, 2 queued, 3 error, 4 finished, 0
        // cancelled.
        Host.waitFor(() -> first.status == 4 && alternate.status == 4);

        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(first.path).toPath()));
        assertArrayEquals(CLIP_C, Files.readAllBytes(new File(alternate.path).toPath()));
        // A finished file is expected to end in .nk4 and to sit inside folder.
        assertTrue(first.path.startsWith(folder.getPath()) && first.path.endsWith(".nk4"));
        // The image loader's disk cache is expected to hold an entry under the file's path.
        assertNotNull(NekoPage.getImageLoader().getDiskCache().get(first.path));
        // Two downloaded episodes of one anime leave a single favourite.
        assertEquals(1, FavoritesRepository.get(app).getAll().size());
        // Position 0 of the list is a subheader row, not a download.
        assertEquals("Concluido", rowText(0, R.id.subheaderText));

        Notification done = notification(first);
        assertEquals("Descarga completa!", shadowOf(done).getContentText());
        assertEquals(List.of(), actions(first));
        // The saved intent is the one the notification's PendingIntent would start.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(MainPage.class.getName(), open.getComponent().getClassName());
        // The EpisodeInfo rebuilt from the extras names the downloaded episode.
        EpisodeInfo extra = new EpisodeInfo(open.getExtras());
        assertEquals("academia-estelar", extra.source);
        assertEquals(1, extra.number);
    }

    @Test
    public void anEpisodeWhoseServerIsARedirectPageDownloadsTheVideoItNames() throws Exception {
        tap.release.countDown();
        DownloadSummary d = queue("piratas-del-cielo", 1);   // its first server is a redirect-type page
        Host.waitFor(() -> d.status == 4);
        assertArrayEquals(CLIP_B, Files.readAllBytes(new File(d.path).toPath()));
    }

    @Test
    public void pausedFromTheNotificationResumesFromItsPartialFileOnThePage() throws Exception {
        // There is no release here, so the first video transfer stops after its first bytes until
        // the test releases it.
        openPage();
        DownloadSummary d = queue("academia-estelar", 2);
        // held reaches zero once the transfer has bytes and is waiting, so the pause lands
        // mid-way.
        Host.waitFor(() -> tap.held.getCount() == 0);
        // a download longer than ten minutes keeps the device awake
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Sending the notification's own Pausar button reaches the service as a tap on it would.
        action(d, "Pausar").send();
        // Runs the work the pause posted to the main thread before the transfer is let go.
        shadowOf(Looper.getMainLooper()).idle();
        // Once let go, the interrupted transfer returns from Tap's wait.
        tap.release.countDown();
        Host.waitFor(() -> d.downloadPaused && notification(d) != null && actions(d).contains("Reanudar"));
        assertEquals(List.of("Reanudar", "Cancelar"), actions(d));

        // The partial file is named by the MD5 of the zero-padded number and the title, plus .tmp;
        // for example, number 2 gives "02 - " followed by the title.
        File partial = new File(folder, Utils.md5(String.format("%02d - %s", d.number, d.title)) + ".tmp");
        assertTrue(partial.length() > 0 && partial.length() < CLIP_A.length);
        // While paused, the episode keeps status 1.
        assertEquals(1, d.status);
        tap.whole = true;   // the server now ignores the Range asked for and sends no length
        // On a paused row, the page's pause button resumes the download.
        click(d, R.id.downloadPause);
        Host.waitFor(() -> d.status == 4);
        // The file equals the whole clip, so the full 200 reply replaced the partial bytes instead
        // of being appended after them.
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(d.path).toPath()));
        assertFalse(partial.exists());
    }

    @Test
    public void cancelledFromThePageAndPausedOneFromTheNotificationThenRetried() throws Exception {
        openPage();
        DownloadSummary current = queue("academia-estelar", 3);
        DownloadSummary queued = queue("academia-estelar", 4);
        // The current transfer is held, and the second episode still waits in the queue.
        Host.waitFor(() -> tap.held.getCount() == 0);
        // A queued episode is cancelled at once, since it has no transfer to stop.
        click(queued, R.id.downloadCancel);
        assertEquals(0, queued.status);
        // Paused from the page this time, then released so that the transfer can stop.
        click(current, R.id.downloadPause);
        tap.release.countDown();
        Host.waitFor(() -> current.downloadPaused && notification(current) != null && actions(current).contains("Reanudar"));
        // A paused download is cancelled through the notification's button.
        action(current, "Cancelar").send();
        shadowOf(Looper.getMainLooper()).idle();
        Host.waitFor(() -> current.status == 0);

        assertEquals("La descarga a sido cancelada por el usuario.", shadowOf(notification(current)).getContentText());
        // Cancelling removes the partial file, and nothing else was downloaded, so the folder is
        // empty.
        assertEquals(0, folder.list().length);
        assertEquals("Descarga cancelada", rowText(current, R.id.textGroup2));
        // The repository no longer holds either episode as queued.
        assertEquals(0, EpisodesRepository.get(app).getEpisodesInQueue().size());

        // On a cancelled row, the pause button starts the download again, and it ends with the
        // whole clip.
        click(current, R.id.downloadPause);
        Host.waitFor(() -> current.status == 4);
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(current.path).toPath()));
        // Retrying one episode leaves the other one cancelled.
        assertEquals(0, queued.status);
    }

    @Test
    public void aFailedServerIsLeftForTheNextAndThreeFailedTriesMarkTheEpisodeError() throws Exception {
        tap.release.countDown();
        openPage();
        DownloadSummary gone = queue("ruta-de-viento", 1);   // its first server's video is gone
        Host.waitFor(() -> gone.status == 4);
        // The clip came from a later server in the episode's list.
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(gone.path).toPath()));

        tap.refuse = true;   // no video server answers now
        DownloadSummary d = queue("ruta-de-viento", 2);
        // The row shows the error after the service has notified it.
        Host.waitFor(() -> d.status == 3 && "Error al descargar!".equals(rowText(d, R.id.textGroup2)));
        // the gone server fails by itself; each of the other two was tried in turn
        assertEquals(List.of("https://cdn.service.example/videos/clip-a.mp4", "https://sendvid.com/ruta-de-viento-2"), tap.refused);

        // A failed episode's path is cleared to an empty string.
        assertEquals("", d.path);
        assertEquals("Se ha cancelado la descarga debido a un problema.", shadowOf(notification(d)).getContentText());
        assertEquals(List.of(), actions(d));
        // The repository row of the failed episode, the only one left queued, carries status 3.
        assertEquals(3, EpisodesRepository.get(app).getEpisodesInQueue().get(0).status);
        // Only the first episode's finished file remains; the failed one left nothing behind.
        assertEquals(1, folder.list().length);

        // a row last bound to the finished episode, bound again to the failed one, can retry it
        int failed = row(d).getAdapterPosition();
        // A holder bound to the finished row, which the next line rebinds to the failed position.
        RecyclerView.ViewHolder holder = row(gone);
        ((RecyclerView.Adapter) ((RecyclerView) page.get().findViewById(R.id.downloads_list)).getAdapter()).bindViewHolder(holder, failed);
        // The retry button shows, so the finished row's state did not carry over to the rebound
        // holder.
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.downloadPause).getVisibility());

        // a transfer that breaks off is one failed try: three of them mark the episode error
        tap.refuse = false;
        // With drop, each video answer fails at its first bytes, whereas refuse fails it before
        // any bytes arrive.
        tap.drop = true;
        DownloadSummary dropped = queue("ruta-de-viento", 4);
        // Reaching 3 after the retries shows that a broken transfer counts as one failed try.
        Host.waitFor(() -> dropped.status == 3);
    }

    @Test
    public void anEpisodeWithoutServersIsReportedOnceAndTheFinishedOneKeepsItsFile() throws Exception {
        // No release yet: the first episode's transfer is held mid-way while the second waits.
        DownloadSummary first = queue("academia-estelar", 1);
        DownloadSummary none = queue("alas-de-hierro", 1);
        Host.waitFor(() -> tap.held.getCount() == 0);
        // A copy-on-write list, since the service may call back from another thread while the test
        // reads it.
        List<Integer> errors = new CopyOnWriteArrayList<>();
        // A listener that records only onDownloadError; the other callbacks are left empty.
        service.addCallback(new DownloadService.Callback() {
            public void onDownloadReady(List<DownloadSummary> down) {}
            public void onDownloadUpdate(int downloadId, int percent, double speed) {}
            public void onDownloadComplete(int downloadId, String path, boolean isFav) {}
            public void onDownloadCanceled(int downloadId) {}
            public void onDownloadError(int downloadId) {
                errors.add(downloadId);
            }
            public void onDownloadUpdateUI() {}
            public void onDownloadFailed(int downloadId, int retries) {}
        });
        ApiServer.stop();   // the next episode's servers cannot be had
        try {
            // Released with ApiServer down: the first episode finishes from its open transfer,
            // then the second cannot get its servers.
            tap.release.countDown();
            Host.waitFor(() -> none.status == 3 && !errors.isEmpty());
            // The pause and the main-looper run give a second error report time to arrive before
            // the count is checked.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restarted even on failure, since the class starts it only once.
            ApiServer.start();
        }
        // Exactly one error report, for the episode that has no servers.
        assertEquals(List.of(none.downloadId), errors);
        assertEquals(4, first.status);
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(first.path).toPath()));
    }

    @Test
    public void startingAQueuedEpisodeRequeuesTheCurrentOneWhichLaterResumes() throws Exception {
        openPage();
        DownloadSummary current = queue("academia-estelar", 5);
        DownloadSummary next = queue("academia-estelar", 6);
        DownloadSummary dropped = queue("academia-estelar", 7);
        // The first transfer is held, and the other two are queued.
        Host.waitFor(() -> tap.held.getCount() == 0);
        click(dropped, R.id.downloadCancel);   // now a row after the queue
        // its notice has its own id; the running download's notification keeps its state and buttons
        assertEquals("La descarga a sido cancelada por el usuario.", shadowOf(notification(dropped)).getContentText());
        assertEquals(current.title, shadowOf(notification(current)).getContentTitle());
        assertTrue((notification(current).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(List.of("Pausar", "Cancelar"), actions(current));
        // The start button on a queued row moves that episode ahead of the running one.
        click(next, R.id.downloadPause);
        Host.waitFor(() -> current.status == 2 && next.status == 1);   // next's transfer is held now
        assertEquals("La descarga fue agregada a cola por el usuario.", shadowOf(notification(current)).getContentText());
        // The list order: the started episode first, the one it displaced next, and the cancelled
        // row last.
        assertEquals(List.of(next, current, dropped), queueOf());

        tap.release.countDown();
        // The displaced episode resumes once the first is done, and it also ends complete.
        Host.waitFor(() -> next.status == 4 && current.status == 4);
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(current.path).toPath()));
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(next.path).toPath()));
    }

    @Test
    public void startingAQueuedEpisodeWhileTheCurrentIsPausedRequeuesItWithItsPartialFile() throws Exception {
        openPage();
        DownloadSummary current = queue("academia-estelar", 5);
        DownloadSummary next = queue("academia-estelar", 6);
        Host.waitFor(() -> tap.held.getCount() == 0);
        // The held transfer is paused and then let go, so current ends up paused with part of its
        // file.
        click(current, R.id.downloadPause);
        tap.release.countDown();
        Host.waitFor(() -> current.downloadPaused && notification(current) != null && actions(current).contains("Reanudar"));
        // Same name rule as in the pause test: the MD5 of the padded number and the title, plus
        // .tmp.
        File partial = new File(folder, Utils.md5(String.format("%02d - %s", current.number, current.title)) + ".tmp");

        tap.hold();   // the next transfer is held too
        // Starting the other episode requeues the paused one right away.
        click(next, R.id.downloadPause);
        assertEquals("La descarga fue agregada a cola por el usuario.", shadowOf(notification(current)).getContentText());
        assertEquals(List.of(next, current), queueOf());
        assertEquals(2, current.status);
        // The partial file is kept for the requeued episode to resume from.
        assertTrue(partial.length() > 0);
        tap.release.countDown();
        Host.waitFor(() -> next.status == 4 && current.status == 4);
        // Requeued with its partial file, it still ends with the whole clip.
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(current.path).toPath()));
        assertArrayEquals(CLIP_A, Files.readAllBytes(new File(next.path).toPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aDownloadedEpisodePlaysFromItsFileWithTheServiceUnreachable() throws Exception {
        // No transfer is held in this test.
        tap.release.countDown();
        File card = new File(app.getCacheDir(), "tarjeta");   // a storage chosen, without the app's folders yet
        assertTrue(card.mkdirs());
        // Uses commit, so the path is stored before queue reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWNLOADS_PATH", card.getPath()).commit();
        DownloadSummary d = queue("alas-de-hierro", 1);
        Host.waitFor(() -> d.status == 4);
        // The app's folders were created under the chosen storage.
        assertEquals(new File(card, "Android/data/" + app.getPackageName() + "/files").getPath(), new File(d.path).getParent());

        EpisodeInfo row = stored("alas-de-hierro").episodesList.get(0);   // as InfoPage lists it
        assertEquals(4, row.status);
        assertEquals(d.path, row.path);
        MediaService player = Host.service(MediaService.class);
        // the servers the service found for it, the first of which it hands to the player
        Field found = MediaService.class.getDeclaredField("listaVideos");
        found.setAccessible(true);
        // ApiServer is down while the episode loads, so the player's list cannot come from the
        // service's answer alone.
        ApiServer.stop();
        try {
            player.load(row);
            // Polls every 20 ms, for up to 20 seconds, until load has filled the list.
            for (long end = System.currentTimeMillis() + 20000; found.get(player) == null && System.currentTimeMillis() < end; )
                Thread.sleep(20);
        } finally {
            ApiServer.start();
        }
        InfoVideos first = ((List<InfoVideos>) found.get(player)).get(0);
        assertEquals(InfoVideos.URI_LOCAL, first.getUriType());
        assertEquals("file://" + d.path, first.getVideoUri().toString());
    }

    // ---- the app's ways, as the test drives them ----

    /** The anime and its episodes fetched and stored as InfoPage does. */
    private AnimeSummary stored(String source) {
        // Only the source is set; the GetAnime reply fills in the rest of anime.
        AnimeInfo info = new AnimeInfo();
        info.source = source;
        AnimeSummary anime = new AnimeSummary(info);
        // GetAnime and GetEpisodes are called with the session token, and their messages are
        // parsed into anime and the repositories.
        RalriRio.getInstancia().getMoreInfoNeko(NetworkUtils.restQuery(API + "GetAnime/", token, "POST", "Source", source).getMessage(),
                anime, AnimeRepository.get(app));
        RalriRio.getInstancia().getOnlyEpisodesNeko(NetworkUtils.restQuery(API + "GetEpisodes/", token, "POST", "Source", source).getMessage(),
                anime, EpisodesRepository.get(app));
        return anime;
    }

    /** InfoPage's episode menu "download": the user's row written, the service told. */
    private DownloadSummary queue(String source, int number) {
        // Episodes are taken by position: number n is entry n - 1 of the list.
        EpisodeInfo episode = stored(source).episodesList.get(number - 1);
        EpisodesRepository repository = EpisodesRepository.get(app);
        // The status is 1 when virifyCurrentDownload holds and 2 otherwise.
        episode.status = repository.virifyCurrentDownload() ? 1 : 2;
        // Without a DOWNLOADS_PATH, the path is the external storage root.
        episode.path = PreferenceManager.getDefaultSharedPreferences(app).getString("DOWNLOADS_PATH",
                Environment.getExternalStorageDirectory().toString());
        repository.addOrUpdateUser(episode);
        service.addEpisodeToDownload(episode);
        // Returns the service's own entry rather than episode, so callers watch the live object.
        for (DownloadSummary download : queueOf())
            if (download.id == episode.id)
                return download;
        // Fails the test if the service did not put the episode into mList.
        throw new AssertionError("not queued: " + episode.title);
    }

    private void openPage() {
        page = Robolectric.buildActivity(DownloadPage.class).setup();
        // Lets the page's posted start-up work run before the test touches its rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView.ViewHolder row(int adapterPosition) {
        RecyclerView list = page.get().findViewById(R.id.downloads_list);
        // Forces the adapter to rebind, then lays the list out 4000 pixels tall, enough for the
        // few rows these tests make; without a layout, findViewHolderForAdapterPosition finds no
        // holder.
        list.getAdapter().notifyDataSetChanged();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Returns null if the position has no laid-out holder.
        return list.findViewHolderForAdapterPosition(adapterPosition);
    }

    private RecyclerView.ViewHolder row(DownloadSummary d) {
        RecyclerView list = page.get().findViewById(R.id.downloads_list);
        DownloadAdapter adapter = (DownloadAdapter) list.getAdapter();
        // Called before the position lookup, so the lookup uses fresh adapter data.
        adapter.updateDownloadData();
        List<DownloadSummary> items = queueOf();
        // Maps an index in mList to an adapter position, which differs from it because the list
        // also holds subheader rows.
        return row(adapter.getAdapterPositionForItem(items.indexOf(d)));
    }

    private String rowText(int adapterPosition, int id) {
        return ((TextView) row(adapterPosition).itemView.findViewById(id)).getText().toString();
    }

    private String rowText(DownloadSummary d, int id) {
        return ((TextView) row(d).itemView.findViewById(id)).getText().toString();
    }

    private void click(DownloadSummary d, int button) {
        row(d).itemView.findViewById(button).performClick();
        // Lets the work the click posted run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private List<DownloadSummary> queueOf() {
        try {
            // mList is a static field of DownloadService, hence get(null).
            Field f = DownloadService.class.getDeclaredField("mList");
            f.setAccessible(true);
            return (List<DownloadSummary>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Notification notification(DownloadSummary d) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the download's notification by downloadId plus 9486; returns null when none is
        // posted.
        return shadowOf(nm).getNotification(d.downloadId + 9486);
    }

    private List<String> actions(DownloadSummary d) {
        List<String> titles = new ArrayList<>();
        // A notification without buttons has null actions, which gives an empty list.
        if (notification(d).actions != null)
            for (Notification.Action a : notification(d).actions)
                titles.add(a.title.toString());
        return titles;
    }

    private android.app.PendingIntent action(DownloadSummary d, String title) {
        for (Notification.Action a : notification(d).actions)
            if (title.contentEquals(a.title))
                return a.actionIntent;
        throw new AssertionError("no action " + title);
    }

    private static byte[] read(String clip) {
        try {
            // The path is relative to the working directory the tests run in.
            return Files.readAllBytes(new File("stubs/api/media", clip).toPath());
        } catch (java.io.IOException e) {
            // Thrown while the class loads, this stops every test in the class.
            throw new AssertionError(e);
        }
    }

    /**
     * A tap on the connections (through the JDK's response cache): holds the first video transfer
     * once its first bytes have arrived, until released, so a download can be paused or cancelled
     * mid-way however small the clip.
     */
    private static final class Tap extends ResponseCache {
        /**
         * held counts down when a transfer first waits, and release lets every waiting or later
         * transfer go; hold replaces both to catch one more transfer.
         */
        volatile CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        /** When set, every video server's answer fails as it starts; refused lists them in turn. */
        volatile boolean refuse;
        /** When set, every video server's answer breaks off at its first bytes. */
        volatile boolean drop;
        /** When set, a video is answered whole (200, whatever range was asked) and without its length. */
        volatile boolean whole;
        /**
         * The addresses in the order they were refused, which the failure test compares.
         */
        final List<String> refused = new CopyOnWriteArrayList<>();

        void hold() {
            // Fresh latches, so the next video transfer is held again, since put only taps while
            // release is above zero.
            held = new CountDownLatch(1);
            release = new CountDownLatch(1);
        }

        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            // Answers only when whole is set, and only for /videos/ addresses; null lets the
            // connection go to the network.
            if (!whole || !uri.getPath().startsWith("/videos/"))
                return null;
            // For an https address, the JDK uses a cached answer only when it is a
            // SecureCacheResponse, hence the TLS getters below.
            return new SecureCacheResponse() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    Map<String, List<String>> h = new HashMap<>();
                    // The null key holds the status line; with no Content-Length, the body is read
                    // to its end.
                    h.put(null, List.of("HTTP/1.1 200 OK"));
                    h.put("Content-Type", List.of("video/mp4"));
                    return h;
                }

                @Override
                public InputStream getBody() {
                    // Serves the clip named by the address's last part; for example,
                    // /videos/clip-a.mp4 gives clip-a.mp4 from the media folder.
                    return new ByteArrayInputStream(read(uri.getPath().substring("/videos/".length())));
                }

                @Override
                public String getCipherSuite() {
                    return "TLS_AES_128_GCM_SHA256";
                }

                @Override
                public List<Certificate> getLocalCertificateChain() {
                    return null;
                }

                @Override
                public List<Certificate> getServerCertificateChain() {
                    return List.of();
                }

                @Override
                public Principal getPeerPrincipal() {
                    return null;
                }

                @Override
                public Principal getLocalPrincipal() {
                    return null;
                }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) throws IOException {
            // Everything except the service's /api/ and /assets/ addresses counts as a video
            // server, redirect pages included.
            boolean server = !uri.getPath().startsWith("/api/") && !uri.getPath().startsWith("/assets/");
            if (refuse && server) {
                refused.add(uri.toString());
                throw new IOException("refused");
            }
            // Nothing is tapped except a dropped server answer, or a /videos/ transfer before
            // release; after release, no video is tapped, so it streams straight through.
            if (!(drop && server) && (!uri.getPath().startsWith("/videos/") || release.getCount() == 0))
                return null;
            return new CacheRequest() {
                @Override
                public OutputStream getBody() {
                    return new OutputStream() {
                        @Override
                        public void write(int b) {
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            // With drop set, the first block of the answer breaks the transfer.
                            if (drop)
                                throw new IOException("connection dropped");
                            // Marks the transfer as mid-way, for the waitFor conditions that read
                            // held.
                            held.countDown();
                            try {
                                // Blocks the reading thread here until release reaches zero; after
                                // that it returns at once.
                                release.await();
                            } catch (InterruptedException e) {
                                // the download thread was interrupted by pause/cancel: let it go on
                            }
                        }
                    };
                }

                // There is nothing to undo, since nothing is stored.
                @Override
                public void abort() {
                }
            };
        }
    }
}
