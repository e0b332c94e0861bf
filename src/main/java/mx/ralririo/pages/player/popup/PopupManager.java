package mx.ralririo.pages.player.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import mx.ralririo.R;
import mx.ralririo.services.mediaplayer.MediaService;

/**
 * The small window over other apps that keeps showing the video once the player page is left for
 * it. Touching the video returns to the player page; its buttons pause or play, and close it
 * (which stops the episode).
 */
public class PopupManager {
    private final MediaService mService;
    private final WindowManager mWindowManager;
    private View mRoot;

    public PopupManager(MediaService service) {
        mService = service;
        mWindowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Adds the window, half the screen's width wide and 16:9, in the bottom corner, and gives it the video. A window already shown stays as it is.
     */
    public void showPopup() {
        if (mRoot != null)
            return;
        mRoot = LayoutInflater.from(mService).inflate(R.layout.popup_player, null);
        SurfaceView surface = mRoot.findViewById(R.id.popup_surface);
        ImageButton playPause = mRoot.findViewById(R.id.popup_play_pause);

        surface.setOnClickListener(v -> mService.sendBroadcast(new Intent(MediaService.ACTION_REMOTE_SWITCH_VIDEO)));
        playPause.setOnClickListener(v -> {
            if (mService.isPlaying()) {
                mService.pause();
                playPause.setImageResource(R.drawable.ic_popup_play);
            } else {
                mService.play();
                playPause.setImageResource(R.drawable.ic_popup_pause);
            }
        });
        mRoot.findViewById(R.id.popup_close).setOnClickListener(v -> mService.stop());

        DisplayMetrics metrics = mService.getResources().getDisplayMetrics();
        int width = metrics.widthPixels / 2;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, width * 9 / 16,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        mWindowManager.addView(mRoot, params);

        mService.getVLCVout().setVideoView(surface);
        mService.getVLCVout().attachViews();
    }

    public void removePopup() {
        if (mRoot == null)
            return;
        mService.getVLCVout().detachViews();
        mWindowManager.removeView(mRoot);
        mRoot = null;
    }
}
