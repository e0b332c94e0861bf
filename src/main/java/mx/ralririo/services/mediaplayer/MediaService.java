package mx.ralririo.services.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.ralririo.NekoPage;
import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.classes.InfoVideos;
import mx.ralririo.classes.RalriRio;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.Log;
import mx.ralririo.common.utils.network.NetworkUtils;
import mx.ralririo.core.db.EpisodesRepository;
import mx.ralririo.core.lists.EpisodesList;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.pages.player.MediaPlayerPage;
import mx.ralririo.pages.player.WeakHandler;
import mx.ralririo.pages.player.popup.PopupManager;
import mx.ralririo.sync.RESTResponse;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.AndroidUtil;

public class MediaService extends MediaBrowserServiceCompat implements IVLCVout.Callback {
    private final static String TAG = "MediaService";

    public static final String ACTION_REMOTE_GENERIC = Utils.buildPkgString("remote.");
    public static final String ACTION_REMOTE_BACKWARD = ACTION_REMOTE_GENERIC + "Backward";
    public static final String ACTION_REMOTE_PLAY = ACTION_REMOTE_GENERIC + "Play";
    public static final String ACTION_REMOTE_PLAYPAUSE = ACTION_REMOTE_GENERIC + "PlayPause";
    public static final String ACTION_REMOTE_PAUSE = ACTION_REMOTE_GENERIC + "Pause";
    public static final String ACTION_REMOTE_STOP = ACTION_REMOTE_GENERIC + "Stop";
    public static final String ACTION_REMOTE_FORWARD = ACTION_REMOTE_GENERIC + "Forward";
    public static final String ACTION_REMOTE_SWITCH_VIDEO = ACTION_REMOTE_GENERIC + "SwitchToVideo";
    public static final String ACTION_REMOTE_REANUDE = ACTION_REMOTE_GENERIC + "Reanude";
    public static final String ACTION_REMOTE_DESTROY = ACTION_REMOTE_GENERIC + "Destroy";
    private static final int SHOW_PROGRESS = 0;
    private static final int SHOW_TOAST = 1;
    private static final int DELAY_LONG_CLICK = 1000;
    private static final int DELAY_DOUBLE_CLICK = 800;
    public static int ERROR_NETWORK = 3;
    public static int ERROR_TIMEOUT = 2;
    public static int ERROR_NO_NETWORK = 1;
    public static int ERROR_REMOTE_LOGOUT = 4;
    public static int ERROR_NO_SERVERS = 0;
    private int mCurrentServer;
    /**
     * Target of the last seek in ms, reported to callbacks when that seek fails and reset to 0
     * afterwards.
     */
    private long mForcedPos;
    private PopupManager mPopupManager;
    private MediaSessionCompat mMediaSession;
    private SharedPreferences mSettings;
    private PowerManager.WakeLock mWakeLock;
    private boolean mDetectHeadset = true;
    private boolean mPausable = false;
    private boolean mHasAudioFocus = false;
    private boolean mSeekable = false;
    private boolean mSeeking = false;
    private boolean mSwitchingToVideo = false;
    private final ArrayList<Callback> mCallbacks = new ArrayList<>();
    private final Handler mHandler = new AudioServiceHandler(this);
    private final IBinder mBinder = new LocalBinder();
    protected MediaSessionCallback mSessionCallback;
    private EpisodesList mPlayList;
    private RemoteControlClientReceiver mRemoteControlClientReceiver = null;
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = createOnAudioFocusChangeListener();
    private long mSavedTime = 0;
    private EpisodesRepository mEpisodeRepository;
    private MediaPlayer mMediaPlayer;
    private Handler mainHandler;
    private List<InfoVideos> listaVideos = new ArrayList<>();
    boolean videoDestroyed = false;

    public boolean updateViewpoint(float yaw, float pitch, float roll, float fov, boolean absolute) {
        return mMediaPlayer.updateViewpoint(yaw, pitch, roll, fov, absolute);
    }

    //region Handlers
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        private boolean wasPlaying = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final int state = intent.getIntExtra("state", 0);
            if (mMediaPlayer == null) {
                Log.w(TAG, "Intent received, but MediaPlayer is not loaded, skipping.");
                return;
            }

            // All remote and headset actions are ignored while a phone call is ringing or active.
            final TelephonyManager telephonyManager = (TelephonyManager) NekoPage.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                return;

            if (action.equalsIgnoreCase(ACTION_REMOTE_PLAYPAUSE)) {
                if (mMediaPlayer.isPlaying())
                    pause();
                else
                    play();
            } else if (action.equalsIgnoreCase(ACTION_REMOTE_PLAY)) {
                if (!mMediaPlayer.isPlaying())
                    play();
            } else if (action.equalsIgnoreCase(ACTION_REMOTE_PAUSE)) {
                pause();
            } else if (action.equalsIgnoreCase(ACTION_REMOTE_STOP) || action.equalsIgnoreCase(NekoPage.SLEEP_INTENT)) {
                stop();
            } else if (action.equalsIgnoreCase(ACTION_REMOTE_REANUDE)) {
                if (isVideoPlaying()) {
                    setVideoTrackEnabled(true);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(MediaPlayerPage.getShowPlayerIntent(NekoPage.getAppContext()));
                    hideNotification();
                } else if (!mSwitchingToVideo) {
                    MediaPlayerPage.startOpened(NekoPage.getAppContext());
                    mSwitchingToVideo = true;
                }
            } else if (action.equalsIgnoreCase(ACTION_REMOTE_DESTROY)) {
                videoDestroyed = true;
                pauseOnService(false);
            } else if (action.equalsIgnoreCase(ACTION_REMOTE_SWITCH_VIDEO)) {
                removePopup();
                switchToVideo();
            } else if (mDetectHeadset) {
                if (action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    Log.i(TAG, "Becoming noisy");
                    wasPlaying = isPlaying();
                    if (wasPlaying)
                        pause();
                } else if (action.equalsIgnoreCase(Intent.ACTION_HEADSET_PLUG) && state != 0) {
                    Log.i(TAG, "Headset Inserted.");
                    if (wasPlaying && mSettings.getBoolean("enable_play_on_headset_insertion", false))
                        play();
                }
            }
        }
    };
    //endregion
    boolean mIsForeground = false;
    /**
     * -1 means no episode selected; valid values index mPlayList.
     */
    private int mCurrentIndex = -1;
    boolean mSwitchNextEpisode = false;

    public boolean isVideoPlayerDestroyed() {
        return videoDestroyed;
    }

    public interface Callback {
        void update();

        void updateProgress();

        void onPlaybackReady(EpisodeInfo episode, long time);

        void onPlaybackStopped(EpisodeInfo episode);

        void onPlaybackPaused();

        void onPlaybackPlaying();

        void onPlaybackError(int errorType);

        void onPlaybackBuffering(float percent);

        void onPlaybackSeekingFail(float seekTo);

        void onMediaPlayerEvent(MediaPlayer.Event event);

        void onMediaEvent(IMedia.Event event);
    }

    private final MediaPlayer.EventListener mMediaPlayerListener = new MediaPlayer.EventListener() {
        boolean error = false;

        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.MediaChanged:
                    Log.d(TAG, "onEvent: MediaChanged");
                    break;
                // While a seek is pending, an error moves to the next server and reports the
                // intended seek position so callers can reapply it. Outside a seek, the error flag
                // stops the Stopped event during failover from being reported as a normal stop.
                // Only when no server is left is ERROR_NO_SERVERS sent and the flag cleared.
                case MediaPlayer.Event.EncounteredError:
                    if (mSeeking && nextServer()) {
                        synchronized (mCallbacks) {
                            for (final Callback callback : mCallbacks) {
                                callback.onPlaybackSeekingFail(mForcedPos);
                            }
                        }
                        mForcedPos = 0;
                    } else {
                        executeUpdate();
                        executeUpdateProgress();
                        error = true;
                        // during a seek the next server was already asked for above
                        if (!mSeeking && nextServer()) {
                            play();
                        } else {
                            error = false;
                            synchronized (mCallbacks) {
                                for (final Callback callback : mCallbacks)
                                    callback.onPlaybackError(ERROR_NO_SERVERS);
                            }
                        }
                        if (mWakeLock.isHeld())
                            mWakeLock.release();
                    }
                    break;
                // A time stored with saveTimeToSeek is applied once, when playback actually
                // starts, and then cleared, so later Playing events do not seek again.
                case MediaPlayer.Event.Playing:
                    error = false;
                    if (mSavedTime != 0) {
                        seek(mSavedTime);
                    }
                    mSavedTime = 0;
                    executeUpdate();
                    executeUpdateProgress();
                    mHandler.sendEmptyMessage(SHOW_PROGRESS);
                    changeAudioFocus(true);
                    synchronized (mCallbacks) {
                        for (final Callback callback : mCallbacks)
                            callback.onPlaybackPlaying();
                    }
                    if (!mWakeLock.isHeld())
                        mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
                    break;
                case MediaPlayer.Event.Paused:
                    Log.i(TAG, "MediaPlayer.Event.Paused");
                    executeUpdate();
                    executeUpdateProgress();
                    mHandler.removeMessages(SHOW_PROGRESS);
                    synchronized (mCallbacks) {
                        for (final Callback callback : mCallbacks)
                            callback.onPlaybackPaused();
                    }
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    break;
                // With more items after the current one, a stop advances to the next episode
                // instead of reporting a stop.
                case MediaPlayer.Event.Stopped:
                    if (hasPlaylist()) {
                        next();
                    } else if (!error) {
                        synchronized (mCallbacks) {
                            for (final Callback callback : mCallbacks)
                                callback.onPlaybackStopped(getCurrentEpisode());
                        }
                        if (mWakeLock.isHeld())
                            mWakeLock.release();
                        changeAudioFocus(false);
                    }
                    executeUpdate();
                    executeUpdateProgress();
                    break;
                case MediaPlayer.Event.EndReached:
                    Log.i(TAG, "MediaPlayer.Event.EndReached");
                    if (mSeeking) {
                        if (nextServer()) {
                            synchronized (mCallbacks) {
                                for (final Callback callback : mCallbacks) {
                                    callback.onPlaybackSeekingFail(mForcedPos);
                                }
                            }
                            Toast.makeText(NekoPage.getAppContext(), "Se ha encontrado un error, cambiado de servidor", Toast.LENGTH_SHORT).show();
                            mForcedPos = 0;
                        }
                    } else {
                        executeUpdateProgress();
                    }
                    if (mWakeLock.isHeld())
                        mWakeLock.release();
                    changeAudioFocus(false);
                    break;
                case MediaPlayer.Event.Buffering:
                    synchronized (mCallbacks) {
                        for (final Callback callback : mCallbacks)
                            callback.onPlaybackBuffering(event.getBuffering());
                    }
                    // Reaching 100% buffering while playing is the only place that ends the
                    // seeking state set by seek().
                    if (isPlaying() && event.getBuffering() == 100f) {
                        mSeeking = false;
                    }
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    mSeekable = event.getSeekable();
                    break;
                case MediaPlayer.Event.PausableChanged:
                    mPausable = event.getPausable();
                    break;
            }
            synchronized (mCallbacks) {
                for (final Callback callback : mCallbacks)
                    callback.onMediaPlayerEvent(event);
            }
        }
    };

    /**
     * The player keeps its own reference to the media, so the local one is released right after
     * setMedia. The listener is reattached on every load because stop() detaches it.
     */
    private void loadVideo(String uriVideo) {

        final Media media = new Media(MediaInstance.get(), Uri.parse(uriVideo));
        MediaOptions.setMediaOptions(media, this, 1);
        media.setEventListener(mMediaListener);
        mMediaPlayer.setMedia(media);
        media.release();
        mMediaPlayer.setEqualizer(MediaOptions.getEqualizer(this));
        mMediaPlayer.setVideoTitleDisplay(-1, 0);
        changeAudioFocus(true);
        mMediaPlayer.setEventListener(mMediaPlayerListener);
        mMediaSession.setSessionActivity(getSessionPendingIntent());


        InfoVideos infoVideos = listaVideos.get(mCurrentServer);
        String serverName = infoVideos.getServerName();
        if (serverName.contains("MQ")) {
            if (infoVideos.getVideoQuality() == InfoVideos.QUALITY_HD)
                serverName = serverName.replace("MQ", "HD");
            if (infoVideos.getVideoQuality() == InfoVideos.QUALITY_SD)
                serverName.replace("MQ", "SD");
        }
        infoVideos.getUriType();

        // Only the first load of an episode reports onPlaybackReady with the stored play position.
        // Later loads from server failover just resume play, and only while video views are
        // attached.
        if (!mReadyVideo) {
            synchronized (mCallbacks) {
                for (final Callback callback : mCallbacks)
                    callback.onPlaybackReady(getCurrentEpisode(),getCurrentEpisode().playPosition);
            }
            mReadyVideo = true;
        } else if (isVideoPlaying())
            mMediaPlayer.play();
    }

    private void showDetectedServerToast() {
        Toast.makeText(NekoPage.getAppContext(), listaVideos.size() + " Servidor detectado!", Toast.LENGTH_SHORT).show();
    }

    private void showDetectedServersToast() {
        Toast.makeText(NekoPage.getAppContext(), listaVideos.size() + " Servidores detectados!", Toast.LENGTH_SHORT).show();
    }

    /**
     * With video views attached the session opens the player page directly; otherwise it
     * broadcasts a switch to video.
     */
    private PendingIntent getSessionPendingIntent() {
        if (mMediaPlayer.getVLCVout().areViewsAttached()) {
            Intent notificationIntent = new Intent(this, MediaPlayerPage.class);
            return PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent broadcastIntent = new Intent(ACTION_REMOTE_SWITCH_VIDEO);
            return PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    public static class Client {

        static final String TAG = "MediaService.Client";

        public interface Callback {
            void onConnected(MediaService service);

            void onDisconnected();
        }

        private final Context mContext;
        private final Callback mCallback;
        private boolean mBound = false;

        Client(Context context, Callback callback) {
            if (context == null || callback == null)
                throw new IllegalArgumentException("Context and callback can't be null");
            mContext = context;
            mCallback = callback;
            Log.d(TAG, "Client");
        }

        /**
         * A connection arriving after disconnect() has cleared mBound is ignored, so a late
         * connection does not report a service the client no longer wants.
         */
        private final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                if (!mBound)
                    return;
                Log.d(TAG, "mBound");
                MediaService mediaService = getService(service);
                if (mediaService != null)
                    mCallback.onConnected(mediaService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBound = false;
                mCallback.onDisconnected();
            }
        };

        private static Intent getServiceIntent(Context context) {
            Log.d(TAG, "getServiceIntent");
            return new Intent(context, MediaService.class);
        }

        private static void startService(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(getServiceIntent(context));
            else
                context.startService(getServiceIntent(context));
            Log.d(TAG, "startService");
        }

        private static void stopService(Context context) {
            Log.d(TAG, "stopService");
            context.stopService(getServiceIntent(context));
        }

        /**
         * Connecting twice without disconnect throws. The service is started before binding so it
         * outlives the binding. On O and later this uses startForegroundService, which
         * onStartCommand answers with forceForeground.
         */
        void connect() {
            if (mBound)
                throw new IllegalStateException("already connected");
            final Intent serviceIntent = getServiceIntent(mContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mContext.startForegroundService(serviceIntent);
            else
                mContext.startService(serviceIntent);
            Log.d(TAG, "connect");
            mBound = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "connect mBound " + mBound);
        }

        void disconnect() {
            if (mBound) {
                mBound = false;
                mContext.unbindService(mServiceConnection);
                Log.d(TAG, "disconnect");
            }
        }

        public static void restartService(Context context) {
            stopService(context);
            startService(context);
        }
    }

    public static MediaService getService(IBinder service) {
        return ((MediaService.LocalBinder) service).getService();
    }

    private static LibVLC LibVLC() {
        return MediaInstance.get();
    }

    private MediaPlayer newMediaPlayer() {
        Log.d(TAG, "newMediaPlayer()");
        final MediaPlayer mediaPlayer = new MediaPlayer(LibVLC());
        final String aout = MediaOptions.getAout(mSettings);
        if (aout != null)
            mediaPlayer.setAudioOutput(aout);
        mediaPlayer.getVLCVout().addCallback(this);
        return mediaPlayer;
    }

    /**
     * MediaBrowser clients get the browser binder. Every other bind gets LocalBinder, which
     * getService casts to, so only in-process clients can use it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        final String action = intent.getAction();
        if (MediaBrowserServiceCompat.SERVICE_INTERFACE.equals(action))
            return super.onBind(intent);
        return mBinder;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    /**
     * The browse tree is always empty: the result is detached and answered with null from a
     * background thread.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.detach();
        NekoPage.runBackground(() -> result.sendResult(null));
    }

    /**
     * The CPU check runs after the player is created. On failure the service stops before the
     * playlist, session, wake lock and receivers exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        hideNotification();

        mEpisodeRepository = EpisodesRepository.get(this);
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);

        mMediaPlayer = newMediaPlayer();
        mMediaPlayer.setEqualizer(MediaOptions.getEqualizer(this));

        mainHandler = new Handler(Looper.getMainLooper());

        if (!MediaInstance.testCompatibleCPU(this)) {
            stopSelf();
            return;
        }
        mPlayList = new EpisodesList();
        mDetectHeadset = mSettings.getBoolean("enable_headset_detection", true);
        initMediaSession();

        PowerManager powerManager = (PowerManager) NekoPage.getAppContext().getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalriRio:" + "MediaService");

        final IntentFilter filter = new IntentFilter();
        // Maximum priority lets this receiver see these broadcasts before lower-priority ones.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(ACTION_REMOTE_BACKWARD);
        filter.addAction(ACTION_REMOTE_PLAYPAUSE);
        filter.addAction(ACTION_REMOTE_PLAY);
        filter.addAction(ACTION_REMOTE_PAUSE);
        filter.addAction(ACTION_REMOTE_STOP);
        filter.addAction(ACTION_REMOTE_FORWARD);
        filter.addAction(ACTION_REMOTE_SWITCH_VIDEO);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(NekoPage.SLEEP_INTENT);
        filter.addAction(ACTION_REMOTE_REANUDE);
        filter.addAction(ACTION_REMOTE_DESTROY);
        registerReceiver(mReceiver, filter);
        // Media buttons are taken directly only when enable_steal_remote_control is on.
        if (mSettings.getBoolean("enable_steal_remote_control", false)) {
            final IntentFilter controlFilter = new IntentFilter();
            controlFilter.setPriority(Integer.MAX_VALUE);
            controlFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
            mRemoteControlClientReceiver = new RemoteControlClientReceiver();
            registerReceiver(mRemoteControlClientReceiver, controlFilter);
        }
    }

    /**
     * Posts a placeholder notification to satisfy the foreground requirement. The channel is
     * created only when missing. hideNotification then removes it again on a background thread,
     * unless a popup is showing.
     */
    private void forceForeground() {
        final String NOTIFICATION_CHANNEL_ID = "NK_NOTF_PLAYER2";

        String channelName = getString(R.string.app_name);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
        if (notificationChannel == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW).setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_nklogo)
                .setContentTitle("Cargando reproductor...")
                .setTicker("Reproductor de video")
                .setWhen(System.currentTimeMillis())
                .build();
        // Id 585 is shared with showNotification and hideNotification, so all three act on the
        // same notification.
        startForeground(585, notification);
        mIsForeground = true;
        hideNotification();
    }

    /**
     * On Android O and later, a service started with startForegroundService must call
     * startForeground soon, so the first command does it. A null intent means a system restart,
     * and START_NOT_STICKY prevents further restarts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!mIsForeground)
                forceForeground();
        }
        if (intent == null) // The service has been restarted
            return START_NOT_STICKY;
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            MediaButtonReceiver.handleIntent(mMediaSession, intent);
        return START_NOT_STICKY;
    }

    public IVLCVout getVLCVout() {
        return mMediaPlayer.getVLCVout();
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return mMediaPlayer.getCurrentVideoTrack();
    }

    /**
     * Ignored unless the player is playing.
     */
    public void setVideoTrackEnabled(boolean enabled) {
        if (!isPlaying())
            return;
        mMediaPlayer.setVideoTrackEnabled(enabled);
    }

    /**
     * @param rate the rate to use when playing a stream
     */
    public void setRate(float rate) {
        mMediaPlayer.setRate(rate);
    }

    /**
     * Set the video scaling factor.
     * A value of zero means that VLC will scale the video so that it fits within the view
     *
     * @param scaleFactor
     */
    public void setVideoScale(float scaleFactor) {
        mMediaPlayer.setScale(scaleFactor);
    }

    public void setVideoAspectRatio(String aspect) {
        mMediaPlayer.setAspectRatio(aspect);
    }

    /**
     * Return current state.
     *
     * @return true if the media player is playing, false otherwise
     */
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    /**
     * If the media is pausable, save the position and pause it.
     */
    public void pause() {
        if (!mPausable)
            return;
        savePosition();
        mMediaPlayer.pause();
    }

    /**
     * Start or resume playback.
     */
    public void play() {
        mMediaPlayer.play();
    }


    public boolean isSeekable() {
        return mSeekable;
    }

    /**
     * Change the current VLC audio track
     *
     * @param index of track (use getAudioTracks)
     * @return true if the track was set
     */
    public boolean setAudioTrack(int index) {
        return mMediaPlayer.setAudioTrack(index);
    }

    public int getVolume() {
        return mMediaPlayer.getVolume();
    }

    public int setVolume(int volumeLevel) {
        return mMediaPlayer.setVolume(volumeLevel);
    }

    /**
     * Change the current VLC Sub track
     *
     * @param index of track (use getSpuTracks)
     * @return true if the track was set
     */
    public boolean setSpuTrack(int index) {
        return mMediaPlayer.setSpuTrack(index);
    }

    /**
     * Get current position in % (dependant of current VLCMedia duration)
     * @return position in % ( < 1)
     */
    public float getPosition() {
        return mMediaPlayer.getPosition();
    }

    /**
     * Persists the watch position of the current episode. Nothing is saved without a current
     * episode or with an unknown length (length <= 0). Within the last 5000 ms the episode counts
     * as finished: it is marked viewed and its position reset to 0. Otherwise the stored position
     * is rewound 2000 ms, so resuming repeats a little context. Positions are only updated for
     * seekable media past 5000 ms, but the repository write happens in every case that reaches the
     * end.
     */
    private void savePosition() {
        synchronized (this) {
            if (!hasMedia())
                return;
            final EpisodeInfo episode = getCurrentEpisode();
            if (episode == null)
                return;
            final long time = getTime();
            final long length = mMediaPlayer.getLength();
            if (length <= 0)
                return;

            boolean finished;
            long newTime;
            // Worked example: length 1,200,000 ms and time 1,196,000 leave 4,000 ms, under 5,000,
            // so the episode is marked viewed with position 0. Time 600,000 stores 598,000
            // instead.
            if (length - time < 5000) {
                finished = true;
                newTime = 0;
            } else {
                newTime = time - 2000;
                finished = false;
            }

            if(getTime() != -1)
                Log.d("getTime()","Time : "+ getTime());

            if (mMediaPlayer.isSeekable()) {
                if (finished) {
                    episode.isViewed = true;
                    episode.playPosition = 0;
                    episode.duration = (int) length;
                } else if(newTime > 5000){
                    if(episode.isViewed){
                        episode.playPosition = (int) newTime;
                        episode.duration = (int) length;
                    }
                    else{
                        // An unviewed episode becomes viewed once the rewound time reaches 75% of
                        // the length. For example, a length of 1,200,000 gives a threshold of
                        // 900,000, so a time of 902,000 (stored as 900,000) marks it viewed.
                        double viewedThreshold = length;
                        double percent = 0.75;
                        viewedThreshold = viewedThreshold * percent;
                        if (newTime >= viewedThreshold){
                            episode.isViewed = true;
                            episode.playPosition = (int) newTime;
                            episode.duration = (int) length;
                        } else {
                            episode.playPosition = (int) newTime;
                            episode.duration = (int) length;
                        }
                    }


                }
            }
            mEpisodeRepository.addOrUpdateUser(episode);
        }
    }



    public void saveTimeToSeek(long savedTime) {
        mSavedTime = savedTime;
    }

    /**
     * Moves to the next server in listaVideos. When none is left, or the list is empty or the
     * index negative, playback is stopped and false returned. Redirect URIs are resolved on a
     * background thread; loading and play() are then posted back to the main thread. Direct URIs
     * load immediately without an explicit play().
     */
    private boolean nextServer() {
        // null while the servers of a new episode are fetched, or when none could be had
        int size = listaVideos == null ? 0 : listaVideos.size();
        if (size == 0 || mCurrentServer < 0 || mCurrentServer + 1 >= size) {
            stop();
            return false;
        } else {
            mCurrentServer++;
            if(listaVideos.get(mCurrentServer).getUriType() == InfoVideos.URI_REDIRECT){
                NekoPage.runBackground(() -> {
                    String uriQuery = listaVideos.get(mCurrentServer).getVideoUri().toString();
                    try {
                        final String redirectUrl = NetworkUtils.getRedirectUrl(uriQuery);
                        runOnServiceThread(() -> {
                            loadVideo(redirectUrl);
                            play();
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        runOnServiceThread(this::nextServerOrError);
                    }
                });
            } else {
                loadVideo(listaVideos.get(mCurrentServer).getVideoUri().toString());
            }
            return true;
        }
    }

    /**
     * Seeks to the current time if the media is seekable.
     */
    public void flush() {
        if (isSeekable()) {
            long time = getTime();
            if (time > 0)
                seek(time);
        }
    }

    /**
     * Check if a Playlist is being handled
     *
     * @return true if the list has more than one item and the current one is not the last.
     */
    public boolean hasPlaylist() {
        return getPlayListSize() > 1 && mCurrentIndex + 1 != getPlayListSize();
    }


    public int getPlayListSize() {
        return mPlayList.size();
    }

    private boolean isValidIndex(int position) {
        return position >= 0 && position < mPlayList.size();
    }

    /**
     * The list is copied, so later changes to the caller's list are not seen. An empty list
     * returns early and leaves mCurrentIndex unchanged. An out-of-range position falls back to 0.
     */
    public void load(EpisodesList playList, int position) {
        mPlayList.clear();
        mPlayList.addAll(playList);
        if (mPlayList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
            return;
        }
        if (isValidIndex(position))
            mCurrentIndex = position;
        else {
            Log.w(TAG, "Warning: positon " + position + " out of bounds");
            mCurrentIndex = 0;
        }
        playIndex(mCurrentIndex, 0);
    }

    /**
     * Unlike load, this does not call playIndex; it only selects the index and opens the player
     * page.
     */
    public void loadAndCreate(EpisodesList playList, int position) {
        mPlayList.clear();
        mPlayList.addAll(playList);
        videoDestroyed = false;
        if (mPlayList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
            return;
        }
        if (isValidIndex(position))
            mCurrentIndex = position;
        else {
            Log.w(TAG, "Warning: positon " + position + " out of bounds");
            mCurrentIndex = 0;
        }
        MediaPlayerPage.startOpened(NekoPage.getAppContext());
    }

    public void loadAndCreateItem(EpisodeInfo episode) {
        mPlayList.clear();
        mPlayList.add(episode);
        videoDestroyed = false;
        if (mPlayList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
            return;
        }

        mCurrentIndex = 0;
        MediaPlayerPage.startOpened(NekoPage.getAppContext());
    }

    private boolean mReadyVideo;

    /**
     * Returns null for any invalid index, including the initial -1 and the list cleared in
     * onDestroy.
     */
    public EpisodeInfo getCurrentEpisode() {
        try {
            return mPlayList.get(mCurrentIndex);
        } catch (Exception e) {
            return null;
        }
    }

    public void load(EpisodeInfo ep) {
        EpisodesList toList = new EpisodesList();
        toList.add(ep);
        load(toList, 0);
    }

    public boolean isSwitchNextEpisode() {
        return mSwitchNextEpisode;
    }

    /**
     * Video is stopped first if views are attached. At the last item the player page is told to
     * exit and playback stops. Otherwise the index advances and mSwitchNextEpisode marks the
     * change until playIndex or stop clears it.
     */
    public void next() {
        if (isVideoPlaying())
            stop();
        mReadyVideo = false;
        final int size = mPlayList.size();
        if (size == 0 || mCurrentIndex < 0 || mCurrentIndex + 1 >= size) {
            Log.w(TAG, "Warning: invalid next index, aborted !");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MediaPlayerPage.EXIT_PLAYER));
            stop();
        } else {
            mCurrentIndex++;

            mSwitchNextEpisode = true;
            MediaPlayerPage.startOpened(NekoPage.getAppContext());
        }
    }

    private boolean hasCurrentMedia() {
        return isValidIndex(mCurrentIndex);
    }

    public boolean hasMedia() {
        return hasCurrentMedia();
    }

    public void playCurrent() {
        playIndex(mCurrentIndex, 0);
    }

    public void playIndex(int index, int flags) {
        if (mPlayList.size() == 0) {
            Log.w(TAG, "Warning: empty media list, nothing to play !");
            return;
        }
        if (isValidIndex(index))
            mCurrentIndex = index;
        else {
            Log.w(TAG, "Warning: index " + index + " out of bounds");
            mCurrentIndex = 0;
        }

        EpisodeInfo ep = mPlayList.get(mCurrentIndex);
        if (ep == null)
            return;

        mSwitchNextEpisode = false;

        // Cleared before the background fetch so no server list from the previous episode is used
        // while the new one loads.
        listaVideos = null;

        //ejecutar hilo de videos

        NekoPage.runBackground(() -> {
            mCurrentServer = 0;
            mSavedTime = 0;
            mReadyVideo = false;
            mSwitchingToVideo = false;
            mSeekable = true;
            mPausable = true;


            final EpisodeInfo currentEpisode = getCurrentEpisode();
            RalriRio neko = RalriRio.getInstancia();
            RESTResponse response = NetworkUtils.restQuery("https://service.example/api/v1/GetEpisodes/", SplashPage.getUserToken(this), "POST", "Source", ep.source, "Number", "" + ep.number);

            // A failed request with message "150" (no video on the service) falls back to the
            // alternate site, as DownloadService does. Other failures play the episode's downloaded
            // file when there is one, else map to one error callback each: HTTP 403 means logout,
            // "timeout" means timeout, and UnknownHostException means network. Any other failure
            // returns without a callback.
            if (!response.isSuccess()) {
                if (response.getMessage().equals("150")) {
                    currentEpisode.isFromJK = true;
                    String sourceJK = NetworkUtils.grabSource("https://jkanime.net/doc/source/" + currentEpisode.source + "/" + currentEpisode.number + "/?a=1");
                    listaVideos = neko.getVideoNeko("[" + sourceJK + "]", currentEpisode);
                } else if ((listaVideos = neko.getVideoNeko(response.getMessage(), currentEpisode)) == null) {
                    runOnServiceThread(() -> {
                        synchronized (mCallbacks) {
                            for (final Callback callback : mCallbacks) {
                                if (response.getResponseCode() == 403) {
                                    callback.onPlaybackError(ERROR_REMOTE_LOGOUT);
                                } else if (response.getMessage().contentEquals("timeout")) {
                                    callback.onPlaybackError(ERROR_TIMEOUT);
                                } else if (response.getMessage().contains("UnknownHostException")) {
                                    callback.onPlaybackError(ERROR_NETWORK);
                                }
                            }
                        }
                    });
                    return;
                }
            } else {
                currentEpisode.isFromJK = false;
                listaVideos = neko.getVideoNeko(response.getMessage(), currentEpisode);
            }

                if (listaVideos != null) {
                    runOnServiceThread(() -> Toast.makeText(NekoPage.getAppContext(), "Cargando " + currentEpisode.title + "...", Toast.LENGTH_SHORT).show());

                    // An empty server list only logs; no error callback is sent.
                    if (listaVideos.size() == 0) {
                        Log.w(TAG, "Warning: empty server list, nothing to play !");
                        return;
                    }

                    if(listaVideos.get(mCurrentServer).getUriType() == InfoVideos.URI_REDIRECT) {
                        final String uriQuery = listaVideos.get(mCurrentServer).getVideoUri().toString();
                        try {
                            final String redirectUrl = NetworkUtils.getRedirectUrl(uriQuery);
                            runOnServiceThread(() -> loadVideo(redirectUrl));
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnServiceThread(this::nextServerOrError);
                        }
                    } else {
                        runOnServiceThread(() -> loadVideo(listaVideos.get(mCurrentServer).getVideoUri().toString()));
                    }
                } else {
                    runOnServiceThread(() -> {
                        synchronized (mCallbacks) {
                            for (final Callback callback : mCallbacks)
                                callback.onPlaybackError(NetworkUtils.isNetworkAvailable(NekoPage.getAppContext())?ERROR_NO_SERVERS:ERROR_NO_NETWORK);
                        }
                    });
                }
        });
    }

    private void runOnServiceThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * After a server's redirect could not be resolved: the next server is loaded, or, with none
     * left, the callbacks are told there is no server.
     */
    private void nextServerOrError() {
        if (!nextServer()) {
            synchronized (mCallbacks) {
                for (final Callback callback : mCallbacks)
                    callback.onPlaybackError(ERROR_NO_SERVERS);
            }
        }
    }

    /**
     * The old player's listener is cleared before its release is moved to a background thread, so
     * no late events from it reach this service. The new player is created without media or
     * listener.
     */
    public void restartMediaPlayer() {
        Log.d(TAG, "restartMediaPlayer()");
        mMediaPlayer.setEventListener(null);
        final MediaPlayer oldPlayer = mMediaPlayer;
        NekoPage.runBackground(oldPlayer::release);
        mMediaPlayer = newMediaPlayer();
    }

    private final IMedia.EventListener mMediaListener = new IMedia.EventListener() {
        @Override
        public void onEvent(IMedia.Event event) {
            boolean updateNotification = false;
            switch (event.type) {
                case IMedia.Event.MetaChanged:
                    Log.i(TAG, "Media.Event.MetaChanged: " + event.getMetaId());
                    updateNotification = true;
                    break;
                case IMedia.Event.ParsedChanged:
                    Log.i(TAG, "Media.Event.ParsedChanged");
                    updateNotification = true;
                    break;
            }
            if (updateNotification) {
                synchronized (mCallbacks) {
                    for (final Callback callback : mCallbacks)
                        callback.onMediaEvent(event);
                }
            }
        }
    };

    private void executeUpdate() {
        synchronized (mCallbacks) {
            for (final Callback callback : mCallbacks)
                callback.update();
        }
    }

    private void executeUpdateProgress() {
        synchronized (mCallbacks) {
            for (final Callback callback : mCallbacks)
                callback.updateProgress();
        }
    }

    /**
     * mHasAudioFocus keeps requests and abandons paired, so focus is requested at most once and
     * abandoned only when held. The bgm_state parameter is switched together with it.
     */
    private void changeAudioFocus(boolean acquire) {
        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am == null)
            return;
        if (acquire) {
            if (!mHasAudioFocus) {
                final int result = am.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    am.setParameters("bgm_state=true");
                    mHasAudioFocus = true;
                }
            }
        } else {
            if (mHasAudioFocus) {
                am.abandonAudioFocus(mAudioFocusListener);
                am.setParameters("bgm_state=false");
                mHasAudioFocus = false;
            }
        }
    }

    /**
     * Permanent focus loss gives up focus and pauses. Transient loss pauses only if playing and
     * remembers that. Regaining focus resumes only after a transient loss, and only if
     * resume_playback (default true) allows it.
     */
    private AudioManager.OnAudioFocusChangeListener createOnAudioFocusChangeListener() {
        return new AudioManager.OnAudioFocusChangeListener() {
            private boolean mLossTransient = false;
            private boolean wasPlaying = false;

            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.i(TAG, "AUDIOFOCUS_LOSS");
                        changeAudioFocus(false);
                        pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.i(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                        mLossTransient = true;
                        wasPlaying = isPlaying();
                        if (wasPlaying)
                            pause();
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i(TAG, "AUDIOFOCUS_GAIN: ");
                        if (mLossTransient) {
                            if (wasPlaying && mSettings.getBoolean("resume_playback", true))
                                mMediaPlayer.play();
                            mLossTransient = false;
                        }
                        break;
                }
            }
        };
    }

    /**
     * Add a new callback to the service.
     */
    public void addCallback(Callback cb) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(cb)) {
                mCallbacks.add(cb);
                mHandler.sendEmptyMessage(SHOW_PROGRESS);
            }
        }
    }

    /**
     * Remove a callback from the service.
     */
    public void removeCallback(Callback cb) {
        synchronized (mCallbacks) {
            mCallbacks.remove(cb);
        }
    }

    /**
     * Playback is paused before the popup is removed.
     */
    public void removePopup() {
        if (mPopupManager != null) {
            pause();
            mPopupManager.removePopup();
        }
        mPopupManager = null;
    }

    public void switchToPopup(int index) {
        showPopup();
    }

    /**
     * Always returns true. Brings existing video to the front, or opens the player page at most
     * once until mSwitchingToVideo is reset.
     */
    public boolean switchToVideo() {
        if (isVideoPlaying()) {
            setVideoTrackEnabled(true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(MediaPlayerPage.getShowPlayerIntent(NekoPage.getAppContext()));
        } else if (!mSwitchingToVideo) {
            MediaPlayerPage.startOpened(NekoPage.getAppContext());
            mSwitchingToVideo = true;
        }

        return true;

    }

    private boolean isPausedOnService = false;

    /**
     * While switching to the next episode, the notification is always hidden; otherwise it follows
     * the paused-on-service flag.
     */
    public void pauseOnService(boolean isPausedOnService) {
        if(!mSwitchNextEpisode){
            if(isPausedOnService)
                showNotification();
            else
                hideNotification();
        } else {
            hideNotification();
        }
        this.isPausedOnService = isPausedOnService;
    }

    public boolean isPausedOnService(){
        return isPausedOnService;
    }

    private void showNotification(){
        NekoPage.runBackground(() -> {

            int width = 49+ getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            int height = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

            String url;
            if(getCurrentEpisode().image!= null && !getCurrentEpisode().image.contentEquals(""))
                url = getCurrentEpisode().image;
            else
                url = "https://cdn.service.example/assets/images/animes/"+getCurrentEpisode().source+".jpg";
            final Bitmap srcImage = NekoPage.getImageLoader().loadImageSync(url);
            // A cover that could not be loaded leaves the notification without its large icon.
            Bitmap scale = null;
            if (srcImage != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                srcImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                scale = Bitmap.createScaledBitmap(bmp, width, height, false);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplication(), "NK_NOTF_PLAYER2");

            NotificationManagerCompat notificationManager;
            builder.setContentTitle(getCurrentEpisode().title)
                    .setContentText("Toca para reanudar reproducción")
                    .setLargeIcon(scale)
                    .setContentIntent(PendingIntent.getBroadcast(getApplication(), 0, new Intent(MediaService.ACTION_REMOTE_REANUDE), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_download_delete, "Dejar de Ver", PendingIntent.getBroadcast(getApplication(), 0, new Intent(MediaService.ACTION_REMOTE_DESTROY), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setSmallIcon(R.drawable.ic_stat_nklogo)
                    .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(getApplication(), PlaybackStateCompat.ACTION_STOP))
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().
                            setMediaSession(mMediaSession.getSessionToken()))
                    .setColor(ContextCompat.getColor(getApplication(), R.color.splash_background));


            final NotificationManager systemNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("NK_NOTF_PLAYER2", "Reproductor", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Muestra una notificación del episodio que está siendo reproducido.");
                channel.setShowBadge(false);
                systemNotificationManager.createNotificationChannel(channel);
            }


            // Before Lollipop, or while playing, the notification keeps the service in the
            // foreground. When paused on Lollipop or later, the service leaves the foreground but
            // keeps the notification posted under the same id.
            if (!AndroidUtil.isLolliPopOrLater || isPlaying()) {
                if(!mIsForeground) {
                    startForeground(585, builder.build());
                    mIsForeground = true;
                } else {
                    notificationManager = NotificationManagerCompat.from(this);
                    notificationManager.notify(585, builder.build());
                }
            }
            else{
                if(mIsForeground) {
                    stopForeground(false);
                    mIsForeground = false;
                }
                notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(585, builder.build());
            }
        });
    }

    /**
     * Foreground state is kept while a popup is showing, because the popup depends on the service.
     * The notification is cancelled in every case.
     */
    public void hideNotification(){
        NekoPage.runBackground(() -> {
            if(!isPlayingPopup() && mIsForeground) {
                stopForeground(true);
                mIsForeground = false;
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(585);
        });
    }

    public boolean isPlayingPopup() {return mPopupManager != null; }

    /**
     * The popup manager is created lazily and reused until removePopup clears it.
     */
    public void showPopup() {
        if (mPopupManager == null)
            mPopupManager = new PopupManager(this);
        mPopupManager.showPopup();
    }

    /**
     * The session handles media buttons and transport controls. Its token must be passed to
     * setSessionToken for MediaBrowserServiceCompat clients to connect.
     */
    private void initMediaSession() {
        final Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, RemoteControlClientReceiver.class);
        final PendingIntent mbrIntent = PendingIntent.getBroadcast(
                this, 0, mediaButtonIntent, 0);
        ComponentName mediaButtonReceiver = new ComponentName(this, RemoteControlClientReceiver.class);

        mSessionCallback = new MediaSessionCallback();
        mMediaSession = new MediaSessionCompat(this, "MediaPlayer", mediaButtonReceiver, mbrIntent);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(mSessionCallback);
        try {
            mMediaSession.setActive(true);
        } catch (NullPointerException e) {
            // If activation fails, retry with transport controls only.
            mMediaSession.setActive(false);
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);
        }
        setSessionToken(mMediaSession.getSessionToken());

    }

    /**
     * Listeners are detached before stopping. The Stopped event therefore never reaches
     * mMediaPlayerListener, where it would call next() or start failover. Observers are told
     * directly below instead. The position is saved first, while time and length are still
     * available. loadVideo reattaches the listener.
     */
    public void stop() {
        removePopup();
        if (mMediaPlayer == null)
            return;
        savePosition();
        final IMedia media = mMediaPlayer.getMedia();
        if (media != null) {
            media.setEventListener(null);
            mMediaPlayer.setEventListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.setMedia(null);
            media.release();
        }
        synchronized (mCallbacks) {
            for (final Callback callback : mCallbacks)
                callback.onPlaybackStopped(getCurrentEpisode());
        }

        mHandler.removeMessages(SHOW_PROGRESS);

        hideNotification();

        executeUpdate();
        executeUpdateProgress();
        changeAudioFocus(false);
        isPausedOnService = false;
        mSwitchNextEpisode = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped in onCreate by the CPU check: only the player exists.
        if (mPlayList == null) {
            mMediaPlayer.release();
            return;
        }
        stop();
        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
        if (mWakeLock.isHeld())
            mWakeLock.release();
        unregisterReceiver(mReceiver);
        if (mRemoteControlClientReceiver != null) {
            unregisterReceiver(mRemoteControlClientReceiver);
            mRemoteControlClientReceiver = null;
        }
        mMediaPlayer.release();

        mPlayList = null;
        mCurrentIndex = -1;
    }

    /**
     * Seeks to a position (in millis)
     *
     * @param position
     */
    public void seek(long position) {
        seek(position, getLength());
    }

    /**
     * The time in ms becomes a fraction of the length, for example 30,000 / 120,000 = 0.25. With
     * an unknown length (<= 0) an absolute setTime is used instead. mForcedPos and mSeeking are
     * set regardless of seekability. Until buffering reaches 100% while playing, a later
     * EncounteredError or EndReached is treated as a failed seek.
     */
    public void seek(long position, double mediaLength) {
        if (mediaLength > 0)
            setPosition((float) (position / mediaLength)); else
            setTime(position);
        mForcedPos = position;
        mSeeking = true;
    }

    /**
     * Change the time to seek in a running stream
     *
     * @param time in milliseconds
     */
    public void setTime(long time) {
        if (mSeekable)
            mMediaPlayer.setTime(time);
    }

    /**
     * Change the relative position to seek in a running stream
     *
     * @param pos as percentage between 0.0 and 1.0
     */
    public void setPosition(float pos) {
        if (mSeekable)
            mMediaPlayer.setPosition(pos);
    }

    public long getTime() {
        return mMediaPlayer.getTime();
    }

    public long getLength() {
        return mMediaPlayer.getLength();
    }


    /**
     * True when video views are attached to the output, regardless of whether playback is running.
     */
    public boolean isVideoPlaying() {
        return mMediaPlayer.getVLCVout().areViewsAttached();
    }

    public String getTitle() {
        return null;
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        mSwitchingToVideo = false;
    }

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        private long mHeadsetDownTime = 0;
        private long mHeadsetUpTime = 0;

        /**
         * Returns false, leaving the event to default handling, when there is no key event or
         * while video views are attached. For the play/pause keys, the press time is stored on the
         * first ACTION_DOWN. On ACTION_UP, a hold of at least DELAY_LONG_CLICK (1000 ms) is
         * consumed. So is a second release within DELAY_DOUBLE_CLICK (800 ms) of the previous one.
         * For example, down at 0 and up at 1,200 is a long press. A single short click records its
         * time and returns false.
         */
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || isVideoPlaying())
                return false;
            final int keycode = event.getKeyCode();
            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    final long eventTime = SystemClock.uptimeMillis();
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            if (event.getRepeatCount() <= 0) {
                                mHeadsetDownTime = eventTime;
                            }
                            break;
                        case KeyEvent.ACTION_UP:
                            if (!Utils.hasTsp(NekoPage.getAppContext()))
                                break;

                            // Long press
                            if (eventTime - mHeadsetDownTime >= DELAY_LONG_CLICK) {
                                mHeadsetUpTime = eventTime;
                                return true;
                            }

                            // Double click
                            if (eventTime - mHeadsetUpTime <= DELAY_DOUBLE_CLICK) {
                                mHeadsetUpTime = eventTime;
                                return true;
                            }
                            mHeadsetUpTime = eventTime;
                            break;
                    }
                    break;
                // On Lollipop and later, next/previous are left to default session handling; only
                // older versions call the skip methods here.
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (AndroidUtil.isLolliPopOrLater)
                        return false;
                    onSkipToNext();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (AndroidUtil.isLolliPopOrLater)
                        return false;
                    onSkipToPrevious();
                    return true;
            }
            return false;
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSeekTo(long pos) {
            seek(pos);
        }

        /**
         * Skips 5000 ms forward, clamped to the length; onRewind below clamps at 0.
         */
        @Override
        public void onFastForward() {
            seek(Math.min(getLength(), getTime() + 5000));
        }

        @Override
        public void onRewind() {
            seek(Math.max(0, getTime() - 5000));
        }
    }

    private class LocalBinder extends Binder {
        MediaService getService() {
            return MediaService.this;
        }
    }

    private static class AudioServiceHandler extends WeakHandler<MediaService> {
        AudioServiceHandler(MediaService owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the service weakly; once it is gone, messages are ignored.
            final MediaService service = getOwner();
            if (service == null)
                return;
            // The SHOW_PROGRESS loop repeats every 1000 ms only while callbacks are registered and
            // stops on its own when none remain. Removing pending messages first keeps repeated
            // triggers from starting parallel loops.
            switch (msg.what) {
                case SHOW_PROGRESS:
                    synchronized (service.mCallbacks) {
                        if (service.mCallbacks.size() > 0) {
                            removeMessages(SHOW_PROGRESS);
                            service.executeUpdateProgress();
                            sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
                        }
                    }
                    break;
                case SHOW_TOAST:
                    Bundle data = msg.getData();
                    String text = data.getString("text");
                    int duration = data.getInt("duration");
                    Toast.makeText(NekoPage.getAppContext(), text, duration).show();
                    break;
            }
        }
    }
}
