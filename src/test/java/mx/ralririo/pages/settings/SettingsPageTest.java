/*
 * Robolectric tests that change a setting through the settings screens, as a user would, and then
 * check its effect where the app reads it. The checks cover the theme colour in other pages, the
 * notification alarm in AlarmManager, the download folder used by DownloadService and the
 * remote-control option in MediaService. deliver and signIn are public static so other test
 * classes can reuse them to fire manifest receivers and to start as a new signed-in user.
 * SecondVolume replaces the context shadow for every test here: its static card adds a second
 * storage volume only while it is set, and noCard clears it after each test.
 */
package mx.ralririo.pages.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import mx.ralririo.Host;
import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.AnimeRepository;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.db.RatedRepository;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.services.mediaplayer.RemoteControlClientReceiver;
import mx.ralririo.services.notification.StarterReceiver;
import mx.ralririo.sync.RESTResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPageTest.SecondVolume.class)
public class SettingsPageTest {
    /**
     * The application Robolectric creates for each test; shared preferences, alarms, accounts and
     * system services are read back through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric gives one external files folder; this adds a removable card's when set. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class SecondVolume extends ShadowContextImpl {
        /**
         * Root of the fake removable card; null means the device has only its own external
         * storage. It is static because Robolectric creates the shadow instance, so tests can only
         * set it on the class.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            File own = getExternalFilesDir(type);
            if (card == null)
                return new File[] {own};
            // The card's folder is built by taking the own folder's path from "/Android/data"
            // onward and placing it under the card, so .../Android/data/<package>/files becomes
            // <card>/Android/data/<package>/files. This relies on the own path containing that
            // segment. The folder is created and marked removable so code that asks Environment
            // sees it as a removable card.
            File files = new File(card, own.getPath().substring(own.getPath().indexOf("/Android/data")));
            files.mkdirs();
            ShadowEnvironment.setExternalStorageRemovable(files, true);
            return new File[] {own, files};
        }
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it, as Android does
     * (Robolectric registers none of them), and waits until they have finished.
     */
    public static void deliver(Context context, Intent intent) throws Exception {
        // Makes one pass per manifest receiver that matches the intent. Each receiver is built
        // with its no-argument constructor, registered by action, sent an ordered broadcast and
        // unregistered before the next one, so receivers run one at a time.
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
            context.registerReceiver(receiver, new IntentFilter(intent.getAction()));
            AtomicBoolean done = new AtomicBoolean();
            // The component is cleared so the copy is matched by action against the receiver just
            // registered. The final result receiver runs after the ordered delivery, so done turns
            // true once the receiver's onReceive has returned.
            context.sendOrderedBroadcast(new Intent(intent).setComponent(null), null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    done.set(true);
                }
            }, null, 0, null, null);
            Host.waitFor(done::get);
            // Unregistering keeps this receiver from catching later broadcasts of the same action
            // in the test.
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Signs in as SplashPage.finishLogin leaves it: the service's token on the sync account. The
     * app's singletons would keep an earlier test's database and token: a new process has none.
     */
    public static void signIn(Context context, String name) throws Exception {
        ApiServer.start();
        // The repositories and the saved token are held in static fields that outlive a test in
        // the same process. Setting them to null makes the next get() open the current test's
        // database, so nothing is reused from an earlier test.
        for (Class<?> repository : new Class<?>[] {AnimeRepository.class, EpisodesRepository.class, FavoritesRepository.class, RatedRepository.class})
            ReflectionHelpers.setStaticField(repository, "sInstanceRef", null);
        ReflectionHelpers.setStaticField(SplashPage.class, "userAccessToken", null);
        // nanoTime makes the address unique on every call, so each call logs in as a user that no
        // earlier call has used.
        String email = name + "-" + System.nanoTime() + "@ajustes.example";
        RESTResponse login = NetworkUtils.restQuery("https://media-app.example/api/v1/GoogleLogin/", null, "POST",
                "IdToken", "id", "Email", email, "Password", "secret");
        Account account = new Account(email, "mx.ralririo.android.SYNC");
        AccountManager.get(context).addAccountExplicitly(account, "secret", null);
        // The token comes from the "token" field of the login response's JSON body. It is stored
        // under the "default" token type on an account of the app's sync type.
        AccountManager.get(context).setAuthToken(account, "default", new JSONObject(login.getMessage()).getString("token"));
    }

    @After
    public void noCard() {
        // card is static, so without this reset a test that adds the card would leave it for the
        // tests after it.
        SecondVolume.card = null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work the pages post (showing dialogs,
        // preference listeners, results) finishes before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragmentCompat fragment(androidx.fragment.app.FragmentActivity page) {
        // Settings pages place their PreferenceFragmentCompat in content_frame; the cast fails if
        // another fragment is there.
        return (PreferenceFragmentCompat) page.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Preference click(androidx.fragment.app.FragmentActivity page, String key) {
        // The key must name a preference that is on the screen now: findPreference returns null
        // for a missing or removed one, and the click would then throw.
        Preference preference = fragment(page).findPreference(key);
        preference.performClick();
        idle();
        return preference;
    }

    private static int toolbarColor(androidx.appcompat.app.AppCompatActivity page) {
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // Assumes the page set a plain colour as the toolbar background; any other drawable makes
        // the cast fail.
        return ((ColorDrawable) toolbar.getBackground()).getColor();
    }

    private static GridView grid(View view) {
        // Depth-first search in child order, starting with the view itself; returns the first
        // GridView it meets, or null when there is none.
        if (view instanceof GridView)
            return (GridView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void chosenThemeColourIsStoredAndTakenByThePages() {
        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        click(page, "APP_THEME");
        // The colour chooser is shown as a fragment under the primary tag; its dialog's custom
        // view holds the grid of swatches.
        ColorChooserDialog chooser = ColorChooserDialog.findVisible(page.getSupportFragmentManager(), ColorChooserDialog.TAG_PRIMARY);
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        GridView colours = grid(dialog.getCustomView());
        View red = colours.getAdapter().getView(0, null, colours);
        // Takes the first swatch. Its tag is a string, and the part after the colon parses as the
        // colour int; a tag of the form "a:123" gives 123.
        int chosen = Integer.parseInt(((String) red.getTag()).split(":")[1]);
        // Checked first so that the later equality shows the choice changed the toolbar, rather
        // than the toolbar already having that colour.
        assertNotEquals(chosen, toolbarColor(page));
        red.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The colour is stored as an int under themeColor in the NekoPage preferences file; -1 is
        // returned only if it is absent.
        assertEquals(chosen, app.getSharedPreferences("NekoPage", Context.MODE_PRIVATE).getInt("themeColor", -1));
        assertEquals(chosen, toolbarColor(page));
        // A page built after the change shows the stored colour when it is created, which shows
        // the setting is read outside SettingsPage.
        AboutPage about = Robolectric.buildActivity(AboutPage.class).setup().get();
        assertEquals(chosen, toolbarColor(about));
        assertEquals("RalriRio versión 10127520", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // Leaving the settings page reports the change to its caller through the themeChanged
        // extra of the result intent.
        page.onBackPressed();
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("themeChanged", false));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void notificationsSwitchCancelsAndSetsTheAlarmAndIntervalReschedules() throws Exception {
        // The boot broadcast goes to the manifest's receivers; with the default settings they
        // schedule one alarm that repeats every fifteen minutes.
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms().peekNextScheduledAlarm().interval);

        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        // The switch starts on, so one click turns it off. The alarm and the pending intent that
        // StarterReceiver checks are both gone, and the interval option is taken off the screen.
        click(page, "APP_NOTIFICATIONS");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("APP_NOTIFICATIONS", true));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(StarterReceiver.getExistIntent(app));
        assertNull(fragment(page).findPreference("TIME_NOTIFICATIONS"));

        // Turning the switch back on schedules the alarm again, still only one.
        click(page, "APP_NOTIFICATIONS");
        assertEquals(1, alarms().getScheduledAlarms().size());
        ListPreference interval = fragment(page).findPreference("TIME_NOTIFICATIONS");
        interval.performClick();
        idle();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the third entry (position 2), whose value is "3". The alarm is replaced by one
        // that repeats every 3 × 15 = 45 minutes, and no second alarm is added.
        choice.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("3", interval.getValue());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(3 * AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void bootSetsTheAlarmOnlyWhenNotificationsAndBootAreOn() throws Exception {
        // commit writes the value synchronously, so the receiver reads it. The first boot runs
        // with the boot option off, the second with boot on and notifications off, and the alarm
        // is checked once after both.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BOOT_NOTIFICATIONS", false).commit();
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BOOT_NOTIFICATIONS", true)
                .putBoolean("APP_NOTIFICATIONS", false).commit();
        deliver(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void chosenStorageIsWhereDownloadsGo() throws Exception {
        Host.storage();
        SettingsPage single = Robolectric.buildActivity(SettingsPage.class).setup().get();
        // With only the device's own storage there is nothing to choose, so the storage option is
        // hidden.
        assertFalse(fragment(single).findPreference("APP_STORAGE").isVisible());

        // Setting the card before the page is built makes getExternalFilesDirs return two folders,
        // and the option appears.
        File card = SecondVolume.card = RuntimeEnvironment.getTempDirectory().create("sdcard1").toFile();
        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        click(page, "APP_STORAGE");
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(StoragePage.class.getName(), started.getComponent().getClassName());
        StoragePage storage = Robolectric.buildActivity(StoragePage.class, started).setup().get();
        RecyclerView list = storage.findViewById(R.id.recyclerView);
        // Measuring and laying out the list makes it create and bind its rows; before that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // There is one row per folder, the device's storage first and then the card; imageView2
        // marks the chosen one.
        assertEquals(2, list.getAdapter().getItemCount());
        // with none chosen, the device's external storage is checked
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView2).getVisibility());
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, second.findViewById(R.id.imageView2).getVisibility());
        second.performClick();
        idle();

        // The stored path is the card's root, not its Android/data folder.
        assertEquals(card.getPath(), PreferenceManager.getDefaultSharedPreferences(app).getString("DOWNLOADS_PATH", null));
        // Laying out again rebinds the rows, so the mark follows the new choice.
        list.layout(0, 0, 480, 800);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView2).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView2).getVisibility());

        // An episode queued as InfoPage queues it lands on the card.
        signIn(app, "storage");
        DownloadService downloads = Host.service(DownloadService.class);
        EpisodeInfo episode = new EpisodeInfo("Academia Estelar - 1", "", "academia-estelar", 1);
        EpisodesRepository.get(app).addOrUpdate(episode);
        episode.status = 1;
        EpisodesRepository.get(app).addOrUpdateUser(episode);
        downloads.addEpisodeToDownload(episode);
        File folder = new File(card, "Android/data/" + app.getPackageName() + "/files");
        // The file is named by the md5 of "01 - " followed by the episode title, with the .nk4
        // extension. It must appear in the card's app folder, not in the device's.
        Host.waitFor(() -> new File(folder, Utils.md5("01 - Academia Estelar - 1") + ".nk4").exists());
    }

    @Test
    public void playerOptionIsReadByThePlayerService() {
        PlayerPage page = Robolectric.buildActivity(PlayerPage.class).setup().get();
        ListPreference equalizer = fragment(page).findPreference("equalizer_preset");
        // Before any change, the equalizer preset shows its default entry as its summary.
        assertEquals("Desactivado", equalizer.getSummary().toString());
        // Turns the steal-remote-control option on; MediaService, started after that, is expected
        // to register RemoteControlClientReceiver for media-button broadcasts.
        click(page, "enable_steal_remote_control");
        Host.service(MediaService.class);
        boolean taken = false;
        // Passes if any registered receiver both filters ACTION_MEDIA_BUTTON and is a
        // RemoteControlClientReceiver; the |= keeps a match from being lost to later receivers.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            taken |= wrapper.getIntentFilter().hasAction(Intent.ACTION_MEDIA_BUTTON)
                    && wrapper.getBroadcastReceiver() instanceof RemoteControlClientReceiver;
        assertTrue(taken);
    }
}
