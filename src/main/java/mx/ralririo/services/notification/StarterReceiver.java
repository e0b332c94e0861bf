package mx.ralririo.services.notification;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.db.FavoritesRepository;
import mx.ralririo.core.lists.EpisodesList;
import mx.ralririo.core.models.AnimeInfo;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.sync.RESTResponse;

/**
 * New episode notifications. A repeating alarm, every TIME_NOTIFICATIONS x 15 minutes, brings
 * CHECK_EPISODES here while APP_NOTIFICATIONS is on; after boot the alarm is set up again when
 * BOOT_NOTIFICATIONS is on. Each check asks GetRecents and notifies the episodes that were not in
 * the list of the last check (only favourites' unless MORE_NOTIFICATIONS). Tapping a notification
 * opens SplashPage with the episode's extras, which plays it.
 */
public class StarterReceiver extends BroadcastReceiver {
    private static final String ACTION_CHECK = Utils.buildPkgString("CHECK_EPISODES");
    private static final int ALARM_ID = 35901;

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (settings.getBoolean("APP_NOTIFICATIONS", true) && settings.getBoolean("BOOT_NOTIFICATIONS", true) && !getExistIntent(context))
                setupAlarm(context);
        } else if (ACTION_CHECK.equals(intent.getAction())) {
            // The check needs the network, so it runs off the main thread and the broadcast stays
            // open until it ends.
            final PendingResult result = goAsync();
            NekoPage.runBackground(() -> {
                checkEpisodes(context.getApplicationContext());
                result.finish();
            });
        }
    }

    private static PendingIntent getAlarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, StarterReceiver.class).setAction(ACTION_CHECK);
        return PendingIntent.getBroadcast(context, ALARM_ID, intent, flags);
    }

    /**
     * Whether the alarm is set up.
     */
    public static boolean getExistIntent(Context context) {
        return getAlarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Repeats every TIME_NOTIFICATIONS ("1" to "4") times 15 minutes, the first one interval from now.
     */
    public static void setupAlarm(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        long interval = Integer.parseInt(settings.getString("TIME_NOTIFICATIONS", "1")) * AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, getAlarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelAlarm(Context context) {
        PendingIntent alarmIntent = getAlarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent);
        // Cancelled, so getExistIntent no longer finds it.
        alarmIntent.cancel();
    }

    /**
     * An episode is new when the list of the last check did not have it; before any check, every
     * listed episode is.
     */
    private static void checkEpisodes(Context context) {
        // Signed out: there is no token to ask with.
        if (AccountManager.get(context).getAccountsByType(Utils.buildPkgString("SYNC")).length == 0)
            return;
        RESTResponse response = NetworkUtils.restQuery("https://media-app.example/api/v1/GetRecents/", SplashPage.getUserToken(context), "POST");
        if (!response.isSuccess())
            return;
        EpisodesList episodes = RalriRio.getInstancia().newGetAnimesRecients(response.getMessage(), EpisodesRepository.get(context));
        if (episodes.isEmpty())
            return;

        SharedPreferences checks = context.getSharedPreferences("NekoNotifications", Context.MODE_PRIVATE);
        Set<String> lastEpisodes = checks.getStringSet("LastEpisodes", new HashSet<>());
        Set<String> currentEpisodes = new HashSet<>();
        boolean allAnimes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MORE_NOTIFICATIONS", false);
        Set<String> favorites = new HashSet<>();
        for (AnimeInfo anime : FavoritesRepository.get(context).getAll())
            favorites.add(anime.source);
        for (EpisodeInfo episode : episodes) {
            String key = episode.source + "/" + episode.number;
            currentEpisodes.add(key);
            if (!lastEpisodes.contains(key) && (allAnimes || favorites.contains(episode.source)))
                showNotification(context, episode, key.hashCode());
        }
        checks.edit().putStringSet("LastEpisodes", currentEpisodes).apply();
    }

    private static void showNotification(Context context, EpisodeInfo episode, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelId = "NK_CHANNEL_EPISODES";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Episodios nuevos", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Avisa cuando sale un episodio nuevo.");
            notificationManager.createNotificationChannel(channel);
        }
        // SplashPage reads the extras as the episode to play once the session is ready.
        Intent notificationIntent = new Intent(context, SplashPage.class)
                .putExtras(episode.toBundle())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat_nklogo)
                .setContentTitle(episode.title)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentText("¡Nuevo episodio disponible!")
                .setTicker("Nuevo episodio")
                .setWhen(System.currentTimeMillis());
        notificationManager.notify(notificationId, builder.build());
    }
}
