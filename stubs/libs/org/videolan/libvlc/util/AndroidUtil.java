// Stand-in for libVLC's AndroidUtil: the one Android version flag the app reads.
package org.videolan.libvlc.util;

import android.os.Build;

public class AndroidUtil {
    public static final boolean isLolliPopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
}
