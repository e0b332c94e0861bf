package mx.ralririo.services.notification;

import android.content.Context;
import android.content.Intent;

/** Placeholder until issue 9 fills it. */
public class StarterReceiver extends android.content.BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        throw new UnsupportedOperationException("issue 9: StarterReceiver");
    }

    public static boolean getExistIntent(Context context) {
        throw new UnsupportedOperationException("issue 9: StarterReceiver");
    }

    public static void setupAlarm(Context context) {
        throw new UnsupportedOperationException("issue 9: StarterReceiver");
    }

    public static void cancelAlarm(Context context) {
        throw new UnsupportedOperationException("issue 9: StarterReceiver");
    }
}
