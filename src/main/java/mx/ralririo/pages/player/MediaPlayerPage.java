package mx.ralririo.pages.player;

import android.content.Context;
import android.content.Intent;

/** Placeholder until issue 7 fills it. */
public class MediaPlayerPage extends androidx.appcompat.app.AppCompatActivity {
    public static final int ACTIVITY_ID = 1;
    public static final int NO_VIDEO_URI = 2;
    public static final String EXIT_PLAYER = "mx.ralririo.android.EXIT_PLAYER";

    public static Intent getIntentL(Context context) {
        throw new UnsupportedOperationException("issue 7: MediaPlayerPage");
    }

    public static void startOpened(Context context) {
        throw new UnsupportedOperationException("issue 7: MediaPlayerPage");
    }
}
