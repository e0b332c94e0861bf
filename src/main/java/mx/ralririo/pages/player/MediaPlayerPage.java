package mx.ralririo.pages.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

import mx.ralririo.R;
import mx.ralririo.SplashPage;
import mx.ralririo.common.Utils;
import mx.ralririo.core.models.EpisodeInfo;
import mx.ralririo.services.mediaplayer.MediaService;
import mx.ralririo.services.mediaplayer.MediaServiceActivity;

/**
 * The video player. MediaService opens it (startOpened) once an episode is chosen; the page binds
 * the service, gives it its video view and starts the current episode. Leaving it pauses the
 * episode on the service with its notification; closing it stops the episode, which stores its
 * position.
 */
public class MediaPlayerPage extends AppCompatActivity implements MediaService.Callback, MediaService.Client.Callback {
    public static final int ACTIVITY_ID = 1;
    /**
     * Result code set when the episode has no server to play and the page closes.
     */
    public static final int NO_VIDEO_URI = 2;
    public static final String EXIT_PLAYER = Utils.buildPkgString("EXIT_PLAYER");
    private static final String SHOW_PLAYER = Utils.buildPkgString("SHOW_PLAYER");

    private final MediaServiceActivity.Helper mHelper = new MediaServiceActivity.Helper(this, this);
    private MediaService mService;
    /**
     * Set once this page has started the current episode; a page that comes back from the
     * background resumes it instead.
     */
    private boolean mStarted = false;
    private boolean mToPopup = false;
    private boolean mDragging = false;

    private SurfaceView mSurface;
    private TextView mTitle;
    private TextView mTime;
    private TextView mLength;
    private ImageButton mPlayPause;
    private SeekBar mSeekBar;

    /**
     * The service broadcasts this, locally, when the video is showing and should play again.
     */
    public static Intent getShowPlayerIntent(Context context) {
        return new Intent(SHOW_PLAYER);
    }

    /**
     * Opens the player, or brings the open one to the front, from any context (the service's
     * included).
     */
    public static void startOpened(Context context) {
        Intent intent = new Intent(context, MediaPlayerPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (EXIT_PLAYER.equals(intent.getAction()))
                finish();
            else if (mService != null)
                mService.play();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        mSurface = findViewById(R.id.player_surface);
        mTitle = findViewById(R.id.player_title);
        mTime = findViewById(R.id.player_time);
        mLength = findViewById(R.id.player_length);
        mPlayPause = findViewById(R.id.player_play_pause);
        mSeekBar = findViewById(R.id.player_seekbar);

        mPlayPause.setOnClickListener(v -> {
            if (mService == null)
                return;
            if (mService.isPlaying())
                mService.pause();
            else
                mService.play();
        });
        // After the last episode, next tells the page to close (EXIT_PLAYER).
        findViewById(R.id.player_next).setOnClickListener(v -> {
            if (mService != null)
                mService.next();
        });
        findViewById(R.id.player_popup).setOnClickListener(v -> openPopup());
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                    mTime.setText(Utils.millisToString(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                if (mService != null)
                    mService.seek(seekBar.getProgress());
            }
        });

        IntentFilter filter = new IntentFilter(EXIT_PLAYER);
        filter.addAction(SHOW_PLAYER);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHelper.onStart();
    }

    /**
     * Closing the page stops the episode (its position is stored); leaving it for another app
     * pauses it on the service, which shows its notification. Going to the popup keeps it playing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mService != null) {
            mService.removeCallback(this);
            if (!mToPopup) {
                mService.getVLCVout().detachViews();
                if (isFinishing()) {
                    mService.stop();
                } else {
                    mService.pause();
                    mService.pauseOnService(true);
                }
            }
        }
        mHelper.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * The service opens the page again for the next episode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mService != null && mService.isSwitchNextEpisode())
            mService.playCurrent();
    }

    @Override
    public void onConnected(MediaService service) {
        mService = service;
        mService.addCallback(this);
        mService.getVLCVout().setVideoView(mSurface);
        mService.getVLCVout().attachViews();
        if (!mStarted || mService.isSwitchNextEpisode()) {
            mStarted = true;
            mService.playCurrent();
        } else if (mService.isPausedOnService()) {
            mService.pauseOnService(false);
            mService.play();
        }
        update();
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }

    private void openPopup() {
        if (mService == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Permite mostrar sobre otras aplicaciones para usar la ventana.", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        mToPopup = true;
        mService.getVLCVout().detachViews();
        mService.showPopup();
        finish();
    }

    //region MediaService.Callback
    @Override
    public void update() {
        if (mService == null)
            return;
        EpisodeInfo episode = mService.getCurrentEpisode();
        if (episode != null)
            mTitle.setText(episode.title);
        mPlayPause.setImageResource(mService.isPlaying() ? R.drawable.ic_popup_pause : R.drawable.ic_popup_play);
    }

    @Override
    public void updateProgress() {
        if (mService == null || mDragging)
            return;
        long length = mService.getLength();
        long time = mService.getTime();
        if (length <= 0 || time < 0)
            return;
        mSeekBar.setMax((int) length);
        mSeekBar.setProgress((int) time);
        mTime.setText(Utils.millisToString(time));
        mLength.setText(Utils.millisToString(length));
    }

    /**
     * The episode resumes from its stored position once it plays.
     */
    @Override
    public void onPlaybackReady(EpisodeInfo episode, long time) {
        if (mService == null)
            return;
        mService.saveTimeToSeek(time);
        mService.play();
        update();
    }

    @Override
    public void onPlaybackStopped(EpisodeInfo episode) {
        update();
    }

    @Override
    public void onPlaybackPaused() {
        update();
    }

    @Override
    public void onPlaybackPlaying() {
        update();
    }

    @Override
    public void onPlaybackError(int errorType) {
        if (errorType == MediaService.ERROR_NO_SERVERS) {
            setResult(NO_VIDEO_URI);
        } else if (errorType == MediaService.ERROR_REMOTE_LOGOUT) {
            Intent splash = new Intent(this, SplashPage.class);
            splash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            splash.putExtra("RemoteLogout", true);
            startActivity(splash);
        } else if (errorType == MediaService.ERROR_TIMEOUT) {
            Toast.makeText(this, "El servidor tardó demasiado en responder, inténtalo de nuevo.", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "No se pudo conectar, revisa tu conexión a internet.", Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onPlaybackBuffering(float percent) {
    }

    /**
     * The next server starts from the time the failed seek aimed at.
     */
    @Override
    public void onPlaybackSeekingFail(float seekTo) {
        if (mService != null)
            mService.saveTimeToSeek((long) seekTo);
    }

    @Override
    public void onMediaPlayerEvent(MediaPlayer.Event event) {
    }

    @Override
    public void onMediaEvent(IMedia.Event event) {
    }
    //endregion
}
