package mx.ralririo.services.mediaplayer;

import android.content.Context;
import android.content.Intent;

/** Placeholder until issue 7 fills it. */
public class RemoteControlClientReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("issue 7: RemoteControlClientReceiver");
    }
}
