/*
 * Robolectric tests that drive SplashPage through real activity lifecycles against the stub API
 * server and then check what the page leaves behind. They look at the SYNC account in
 * AccountManager, its auth token and periodic sync, the preferences the version check writes,
 * dialogs, toasts, and the next activity the page starts. The helpers build intents as the system
 * would deliver them and seed accounts so each test begins from a known sign-in state. They also
 * poll with Host.waitFor for results the page produces off the main thread. MediaService is
 * fetched before each test so that episode links can be checked against the episode the service
 * holds.
 */
package mx.ralririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import mx.ralririo.common.Utils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.pages.player.MediaPlayerPage;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.sync.SyncClient;

import org.json.JSONException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.api.ApiServer;

/** SplashPage's jobs: sign in, start with an account, forced logout, links. */
@RunWith(RobolectricTestRunner.class)
public class SplashPageTest {
    /**
     * Account type used by every account helper here; syncAccount finds only accounts added under
     * exactly this type.
     */
    private static final String SYNC = "mx.ralririo.android.SYNC";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound to the same application the pages run in, so accounts added here are the ones
     * SplashPage sees.
     */
    private final AccountManager am = AccountManager.get(app);
    /**
     * Replaced before each test; assertLoaded reads the current episode from this instance.
     */
    private MediaService service;

    /**
     * Started once for the class, because sign-in, token requests and link lookups in every test
     * call it.
     */
    @BeforeClass
    public static void api() {
        ApiServer.start();
    }

    @Before
    public void host() {
        // Taken before any page starts, so assertLoaded compares against the service of the
        // running test.
        service = Host.service(MediaService.class);
    }

    private static SplashPage start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in one go, so background work
        // posted by onResume may still be running when this returns; callers wait for its results
        // with Host.waitFor.
        return Robolectric.buildActivity(SplashPage.class, intent).setup().get();
    }

    /**
     * As start, with MediaService connected before onResume's background work gets the service's
     * reply, as the bind is on a device; Robolectric delivers the connection only when the test
     * runs the main looper.
     */
    private static SplashPage startBound(Intent intent) {
        // Stops after start so the main looper can be idled before resume runs.
        ActivityController<SplashPage> page = Robolectric.buildActivity(SplashPage.class, intent).create().start();
        // Idling here delivers the pending MediaService connection, so the page is bound before
        // resume starts its background work.
        shadowOf(Looper.getMainLooper()).idle();
        return page.postCreate(null).resume().visible().get();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static Intent nextStarted(Activity page) {
        // A one-element array lets the lambda keep the intent it found, because
        // getNextStartedActivity removes the intent from the shadow's queue and a second call
        // would return null.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertStarts(Activity page, Class<?> cls) {
        // Only the target class name is compared; extras and action are not checked here.
        assertEquals(cls.getName(), nextStarted(page).getComponent().getClassName());
    }

    private static MaterialDialog dialog(String title) {
        // All three conditions are required so that an older dialog, or a dialog with another
        // title still on top, does not satisfy a call that waits for a different title.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals(title));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private Account syncAccount() {
        Account[] accounts = am.getAccountsByType(SYNC);
        // Returns null when no SYNC account exists, which assertSignInButton relies on to prove
        // that sign-in left nothing behind.
        return accounts.length == 0 ? null : accounts[0];
    }

    /** The SYNC account as SplashPage.finishLogin leaves it, with the given token. */
    private void signedIn(String email, String token) {
        Account account = new Account(email, SYNC);
        // addAccountExplicitly returns false without changing anything if the same account already
        // exists; setAuthToken below still replaces the token.
        am.addAccountExplicitly(account, "clave", null);
        // The token is stored under the "default" type, the same type the first test reads back
        // with peekAuthToken.
        am.setAuthToken(account, "default", token);
    }

    private static String token(String email) throws JSONException {
        // Logs in on the stub server with "idtoken-" plus the email and the password "clave", the
        // same password signedIn stores, and returns the token field of the reply.
        return SyncClient.googleAuthenticate("idtoken-" + email, email, "clave").getString("token");
    }

    /** The page rests at the sign-in button, with no SYNC account and nothing else opened. */
    private void assertSignInButton(SplashPage page) {
        // Waits for the layout first because it becomes visible only after background work
        // finishes.
        Host.waitFor(() -> page.findViewById(R.id.sign_in_layout).getVisibility() == View.VISIBLE);
        // Idling the looper after that lets anything the page posts next, such as an added account
        // or a started activity, show up in the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.sign_in_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sign_in_button).getVisibility());
        assertNull(syncAccount());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void silentSignInWithTheOnlyGoogleAccountMakesTheSyncAccountAndOpensMainPage() {
        Host.googleAccount("splash-silent@example.com");
        // With exactly one Google account on the device, no chooser is shown and the page goes
        // straight on to MainPage.
        assertStarts(start(null), MainPage.class);

        Account account = syncAccount();
        assertEquals("splash-silent@example.com", account.name);
        // Only the token's length is checked, at 32 characters, not its value.
        assertEquals(32, am.peekAuthToken(account, "default").length());
        // AccountName holds the local part of the email, the text before the @ sign.
        assertEquals("splash-silent", am.getUserData(account, "AccountName"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "mx.ralririo.android.favorites"));
        // 3 * 60 * 60 = 10800 seconds, so the favorites authority syncs every three hours; only
        // the first periodic sync entry is checked.
        assertEquals(3 * 60 * 60, ContentResolver.getPeriodicSyncs(account, "mx.ralririo.android.favorites").get(0).period);
    }

    @Test
    public void theChooserSignsInAfterACancelledChooserIsRetried() {
        SplashPage page = start(null);
        // no Google account on the device: no silent sign-in, the button shows
        assertSignInButton(page);

        page.findViewById(R.id.sign_in_button).performClick();
        // A cancelled chooser makes the page ask whether to retry.
        answerChooser(page, Activity.RESULT_CANCELED, null);
        // The negative answer leaves the page at the sign-in button without an account.
        dialog("Inicio de sesión").getActionButton(DialogAction.NEGATIVE).performClick();
        assertSignInButton(page);

        page.findViewById(R.id.sign_in_button).performClick();
        answerChooser(page, Activity.RESULT_CANCELED, null);
        // The positive answer opens the chooser again, which the next answerChooser call requires
        // as the page's next started activity.
        dialog("Inicio de sesión").getActionButton(DialogAction.POSITIVE).performClick();
        // the account is added from the chooser and chosen
        Host.googleAccount("splash-chooser@example.com");
        answerChooser(page, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "splash-chooser@example.com"));
        assertStarts(page, MainPage.class);
        assertEquals("splash-chooser@example.com", syncAccount().name);
    }

    /** Answers the account chooser the page opened, as Android's chooser would. */
    private static void answerChooser(SplashPage page, int resultCode, Intent data) {
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // Fails unless the page opened the platform account chooser; receiveResult then hands the
        // given result to the page's onActivityResult.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        shadowOf(page).receiveResult(chooser, resultCode, data);
    }

    @Test
    public void aSignInTheServiceRefusesShowsTheConnectionToastAndTheButton() {
        // the service already knows this e-mail with another password
        SyncClient.googleAuthenticate("idtoken-splash-refused@example.com", "splash-refused@example.com", "otra");
        // The device account has the same email, so the silent sign-in runs and is refused by the
        // service.
        Host.googleAccount("splash-refused@example.com");
        SplashPage page = start(null);
        // The toast is awaited because the refusal comes back from background work.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Se ha detectado un error, por favor revisa tu conexión a internet.", ShadowToast.getTextOfLatestToast());
        assertSignInButton(page);
    }

    @Test
    public void anExistingAccountAsksTheVersionAtMostEveryTwoHoursAndOpensMainPage() throws JSONException {
        signedIn("splash-version@example.com", token("splash-version@example.com"));
        SharedPreferences prefs = app.getSharedPreferences("NekoUpdater", Context.MODE_PRIVATE);
        // MaxIgnoreTime is seeded at 2 so the test can see the check rewrite it to 1.
        prefs.edit().putInt("MaxIgnoreTime", 2).apply();
        assertStarts(start(null), MainPage.class);
        // LatestVersion, VersionName and Forced are filled in from the stub server's version
        // reply.
        assertEquals(10137600, prefs.getInt("LatestVersion", 0));
        assertEquals("1.0.13 (7600)", prefs.getString("VersionName", null));
        assertFalse(prefs.getBoolean("Forced", true));
        assertEquals(1, prefs.getInt("MaxIgnoreTime", 0));

        // LastCheck is kept in seconds; one hour back falls inside the two-hour window, so the
        // second start is expected to skip the request.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        prefs.edit().putLong("LastCheck", hourAgo).remove("LatestVersion").apply();
        assertStarts(start(null), MainPage.class);
        // Skipping shows up as LastCheck left unchanged and LatestVersion still absent (read as
        // 0), while MaxIgnoreTime is found as 0 rather than the default -1.
        assertEquals(hourAgo, prefs.getLong("LastCheck", 0));
        assertEquals(0, prefs.getInt("LatestVersion", 0));
        assertEquals(0, prefs.getInt("MaxIgnoreTime", -1));
    }

    @Test
    public void a403AndTheUserLogoutEndAtTheSignInButtonWithoutTheAccount() throws JSONException {
        Host.googleAccount("splash-logout@example.com");
        signedIn("splash-logout@example.com", "token-revocado");
        // A link opened with a revoked token makes the page start itself again with the
        // RemoteLogout flag, and that intent is started as a new page.
        Intent remote = nextStarted(start(view("https://media-portal.example/ruta-de-viento")));
        assertTrue(remote.getBooleanExtra("RemoteLogout", false));
        SplashPage page = start(remote);
        // The dialog's content text is read directly, without waiting, because the page shows it
        // while being set up.
        assertEquals("Se ha forzado el cierre de sesión de manera remota, por favor vuelva a iniciar sesión.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        assertSignInButton(page);

        // the logout of the main page's menu: the Google account stays on the device, but its
        // access is revoked, so no silent sign-in follows
        signedIn("splash-logout@example.com", token("splash-logout@example.com"));
        // A plain Activity hosts Utils.userLogout, and the intent that call starts is given to a
        // new SplashPage.
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.userLogout(main);
        assertSignInButton(start(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void eachLinkFormOpensTheAnimePageOrPlaysTheEpisodeWhenTheServiceConnectsAfterTheReply() throws Exception {
        signedIn("splash-links@example.com", token("splash-links@example.com"));
        // Web links and app-scheme links are both resolved through the package manager, as the
        // system would resolve them.
        Intent info = nextStarted(start(link("https://media-portal.example/ruta-de-viento")));
        assertEquals(InfoPage.class.getName(), info.getComponent().getClassName());
        assertEquals(101, info.getIntExtra("id", 0));
        // Opening the link stores the anime in AnimeRepository, with the link's path segment as
        // its source.
        assertEquals("ruta-de-viento", AnimeRepository.get(app).getById(101).source);
        info = nextStarted(start(link("neko://anime/academia-estelar")));
        assertEquals(102, info.getIntExtra("id", 0));

        // Episode links end with the episode number; both link forms must reach the player with
        // that episode.
        assertLoaded(startEpisode("https://media-portal.example/academia-estelar/3"), "academia-estelar", 3);
        assertLoaded(startEpisode("neko://episode/ruta-de-viento/2"), "ruta-de-viento", 2);

        // a reserved first segment only opens the app
        assertStarts(start(link("https://media-portal.example/genero/accion")), MainPage.class);
    }

    @Test
    public void anEpisodeLinkOnMobileDataAsksFirst() throws JSONException {
        signedIn("splash-mobile@example.com", token("splash-mobile@example.com"));
        // Robolectric's default network is mobile data
        SplashPage page = startBound(link("https://media-portal.example/academia-estelar/3"));
        dialog("¿Reproducir con datos móviles?").getActionButton(DialogAction.POSITIVE).performClick();
        assertLoaded(page, "academia-estelar", 3);
    }

    /** The link as Android delivers it: to the activity its package manager resolves for it. */
    private Intent link(String url) {
        Intent intent = view(url);
        // resolveActivity matches the intent against the manifest's intent filters; when no
        // activity handles the url it returns null, and the test then fails with a
        // NullPointerException.
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // Pinning the class makes the intent explicit, the way the system delivers a resolved
        // link.
        return intent.setClassName(target.packageName, target.name);
    }

    /**
     * Starts the page on an episode link and runs the main looper, which connects MediaService,
     * only once the page has GetLite's reply.
     */
    private SplashPage startEpisode(String url) throws InterruptedException {
        ActivityController<SplashPage> controller = Robolectric.buildActivity(SplashPage.class, link(url))
                .create().start().postCreate(null).resume();
        SplashPage page = controller.get();
        long end = System.currentTimeMillis() + 20000;
        // episodeExtra's title is filled once the reply has arrived, so it is polled through
        // reflection for at most 20 seconds, every 20 ms.
        while (((EpisodeInfo) ReflectionHelpers.getField(page, "episodeExtra")).title == null
                && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // The extra 200 ms give the page time to finish handling the reply before visible() runs
        // the looper and the service connects.
        Thread.sleep(200);
        controller.visible();
        return page;
    }

    /** The service was given the episode and opened the player page with it. */
    private void assertLoaded(SplashPage page, String source, int number) {
        assertStarts(page, MediaPlayerPage.class);
        EpisodeInfo episode = service.getCurrentEpisode();
        assertEquals(source, episode.source);
        assertEquals(number, episode.number);
        // For episode 3 the title must end in " - 3".
        assertTrue(episode.title.endsWith(" - " + number));
    }
}
