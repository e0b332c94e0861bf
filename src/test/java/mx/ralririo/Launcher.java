/*
 * Drives the app's start inside Robolectric from one JUnit test method. The Host helpers prepare
 * storage, an account and the media service before anything is built. A loop then builds each
 * activity that the previous one started, reading the application's started-activity queue, until
 * no new start has appeared for three seconds. The last screen's decor view is then walked for
 * visible texts and drawn into a bitmap. That same queue is the only state carried from one built
 * page to the next.
 */
package mx.ralririo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.mediaplayer.MediaService;
import stubs.api.ApiServer;

/**
 * The README's start command (mvn -Prun test), kept out of the test run: starts stubs/api, gives
 * the device one Google account and starts SplashPage as Android's launcher would, follows the
 * pages it opens until the start settles, then prints the page on screen with its texts and saves
 * a picture of it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        ApiServer.start();
        Host.storage();
        Host.googleAccount("usuario@gmail.com");
        Host.service(MediaService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashPage.class);
        // setup() takes SplashPage through create, start and resume, so anything it starts on
        // resume is already queued when the loop first reads the queue.
        Activity screen = Robolectric.buildActivity(SplashPage.class, launch).setup().get();
        boolean downloadsBound = false;
        // The quiet timer restarts whenever a page is built. With no new start, the loop polls
        // every 100 ms and ends about 3000 ms after the last page opened.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            Host.waitFor(() -> true);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(100);
                continue;
            }
            // DownloadService is bound at most once, and only after an account of the sync type
            // exists. That account is added by the pages during the start, not by the setup above.
            if (!downloadsBound && AccountManager.get(screen).getAccountsByType("mx.ralririo.android.SYNC").length > 0) {
                Host.service(DownloadService.class);
                downloadsBound = true;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(page, next).setup().get();
            quietSince = System.currentTimeMillis();
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("En pantalla: " + screen.getClass().getSimpleName());
        printTexts(root);
        // Math.max keeps both sides at least 1 pixel, because creating a bitmap with a zero width
        // or height fails when the view was never laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Imagen: target/screen.png");
    }

    private static void printTexts(View view) {
        // Views that are not VISIBLE are skipped together with their whole subtree, so hidden
        // texts are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
