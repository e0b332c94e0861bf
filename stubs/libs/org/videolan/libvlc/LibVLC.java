// Stand-in for libVLC's library instance: holds nothing native; its options are ignored.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
