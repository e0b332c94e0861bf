package mx.ralririo.services.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media button presses into the remote actions MediaService listens for. Registered in the
 * manifest, and by the service itself when it takes the media buttons from other apps
 * (enable_steal_remote_control), in which case the press goes no further.
 */
public class RemoteControlClientReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
            return;
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Each press is sent once, on its release.
        if (event == null || event.getAction() != KeyEvent.ACTION_UP)
            return;
        String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = MediaService.ACTION_REMOTE_PLAYPAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = MediaService.ACTION_REMOTE_PLAY;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = MediaService.ACTION_REMOTE_PAUSE;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = MediaService.ACTION_REMOTE_STOP;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = MediaService.ACTION_REMOTE_FORWARD;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = MediaService.ACTION_REMOTE_BACKWARD;
                break;
            default:
                return;
        }
        context.sendBroadcast(new Intent(action));
        if (isOrderedBroadcast())
            abortBroadcast();
    }
}
