/*
 * Tests StarterReceiver's alarm run from end to end. Each test signs in as a new user, marks
 * favourites in the local repositories, fires the alarm as AlarmManager would, and checks the
 * notifications posted and what tapping one starts. The alarm's intent goes through
 * SettingsPageTest.deliver, so the manifest's receivers handle it.
 */
package mx.ralririo.services.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.AnimeSummary;
import mx.ralririo.pages.settings.SettingsPageTest;
import mx.ralririo.services.mediaplayer.MediaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StarterReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        SettingsPageTest.signIn(app, "notify");
    }

    /** The alarm going off, as the main page set it up. */
    private void alarm() throws Exception {
        // setupAlarm schedules the alarm. The intent saved in its PendingIntent is what Android
        // would broadcast when the alarm goes off, and delivering it runs the receiver at once.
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
        // Only the id, the source slug and the ongoing status are filled in; the other text fields
        // are empty.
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

        // A second run adds no notifications: episodes already notified are not posted again.
        alarm();
        assertEquals(8, notifications().size());

        // A connected Wi-Fi network is set before the tap is replayed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        MediaService service = Host.service(MediaService.class);
        Notification tapped = shown.get(0);
        // The tap's intent opens SplashPage; launching it with that intent must make the media
        // service play the notified episode, matched by title and source.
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
        // commit applies the value synchronously before the alarm runs. With MORE_NOTIFICATIONS
        // on, the run posts beyond the single favourite: 20 notifications here against 8 in the
        // test above.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MORE_NOTIFICATIONS", true).commit();
        alarm();
        assertEquals(20, notifications().size());
    }
}
