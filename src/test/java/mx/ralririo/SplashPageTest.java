package mx.ralririo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import mx.ralririo.services.mediaplayer.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashPageTest {

    @Test
    public void withoutAnyAccountTheSignInButtonShows() {
        Host.service(MediaService.class);
        SplashPage page = Robolectric.buildActivity(SplashPage.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = page.findViewById(R.id.login_status_text);
        System.out.println("status: " + status.getText());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sign_in_layout).getVisibility());
    }
}
