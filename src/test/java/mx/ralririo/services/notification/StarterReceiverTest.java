package mx.ralririo.services.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import java.util.List;

import mx.ralririo.Host;
import mx.ralririo.SplashPage;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.pages.settings.SettingsPageTest;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class StarterReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() {
        ApiServer.start();
    }

    /**
     * Signs in as SplashPage.finishLogin leaves it: the service's token on the sync account. The
     * app's singletons would keep an earlier test's database and token: a new process has none.
     */
    @Before
    public void signIn() throws Exception {
        for (Class<?> repository : new Class<?>[] {AnimeRepository.class, EpisodesRepository.class, FavoritesRepository.class, RatedRepository.class})
            ReflectionHelpers.setStaticField(repository, "sInstanceRef", null);
        ReflectionHelpers.setStaticField(SplashPage.class, "userAccessToken", null);
        String email = "notify-" + System.nanoTime() + "@example.com";
        RESTResponse login = NetworkUtils.restQuery("https://media-app.example/api/v1/GoogleLogin/", null, "POST",
                "IdToken", "id", "Email", email, "Password", "secret");
        Account account = new Account(email, "mx.ralririo.android.SYNC");
        AccountManager.get(app).addAccountExplicitly(account, "secret", null);
        AccountManager.get(app).setAuthToken(account, "default", new JSONObject(login.getMessage()).getString("token"));
    }

    /** The alarm going off, as the main page set it up. */
    private void alarm() throws Exception {
        StarterReceiver.setupAlarm(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SettingsPageTest.deliver(app, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private void favourite(int id, String source) {
        AnimeInfo anime = new AnimeInfo(id, "", "", source, "", AnimeInfo.STATUS_ONGOING);
        AnimeRepository.get(app).add(anime);
        FavoritesRepository.get(app).add(new AnimeSummary(anime));
    }

    @Test
    public void newFavouriteEpisodeIsNotifiedOnceAndItsTapPlaysIt() throws Exception {
        favourite(102, "academia-estelar");
        alarm();
        List<Notification> shown = notifications();
        assertEquals(8, shown.size());
        for (Notification n : shown)
            assertTrue(title(n), title(n).startsWith("Academia"));

        alarm();
        assertEquals(8, notifications().size());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        MediaService service = Host.service(MediaService.class);
        Notification tapped = shown.get(0);
        Intent open = shadowOf(tapped.contentIntent).getSavedIntent();
        assertEquals(SplashPage.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(SplashPage.class, open).setup();
        Host.waitFor(() -> service.getCurrentEpisode() != null);
        assertEquals(title(tapped), service.getCurrentEpisode().title);
        assertEquals("academia-estelar", service.getCurrentEpisode().source);
    }

    @Test
    public void allAnimesAreNotifiedOnlyWhenAskedFor() throws Exception {
        favourite(106, "piratas-del-cielo");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MORE_NOTIFICATIONS", true).commit();
        alarm();
        assertEquals(20, notifications().size());
    }
}
