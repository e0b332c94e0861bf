package mx.ralririo;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.StrictMode;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mx.ralririo.common.Utils;

/**
 * The application: gives the app's context and resources to classes without one, the image
 * loader (with a disk cache, which downloads also write thumbnails to) and a background pool.
 */
public class NekoPage extends Application {
    public static final String SLEEP_INTENT = Utils.buildPkgString("SLEEP");

    private static NekoPage sInstance;
    private static final ExecutorService sBackground = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // the pages call the service on the UI thread (sign-in, link dialogs)
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loadingimag)
                .showImageOnFail(R.drawable.errorimag)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }

    public static Context getAppContext() {
        return sInstance.getApplicationContext();
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static void runBackground(Runnable runnable) {
        sBackground.execute(runnable);
    }
}
