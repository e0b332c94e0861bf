/*
 * Robolectric tests of the donation pages: the method choice on DonateMethodActivity, the address
 * DonateWebViewActivity loads for each method, its up button, and the dialog the method page opens
 * until the user ticks it away. methodPage stores SHOW_DONATE_DIALOG as false first, so the dialog
 * does not cover the page. The dialog test instead builds the page from the fresh preferences
 * Robolectric gives each test, where the key is unset.
 */
package mx.ralririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import mx.ralririo.pages.donations.DonateMethodActivity;
import mx.ralririo.pages.donations.DonateWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonationsTest {

    /** The page after its dialog has once been ticked away. */
    private static DonateMethodActivity methodPage() {
        // Uses commit, not apply, so the value is written before the page is created and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SHOW_DONATE_DIALOG", false).commit();
        return Robolectric.buildActivity(DonateMethodActivity.class).setup().get();
    }

    @Test
    public void continuingWithoutAMethodOnlyAsksForOne() {
        DonateMethodActivity page = methodPage();
        page.findViewById(R.id.btnContinuar).performClick();
        assertEquals("Debes elegir un método de pago", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void eachMethodLoadsItsDonationPageAndTheToolbarGoesBack() throws Exception {
        // The loop opens each loaded address over HTTPS, and ApiServer has to be up to answer it.
        stubs.api.ApiServer.start();
        // The two arrays are paired by index: clicking the radio at i is expected to load the page
        // for methods[i].
        int[] radios = {R.id.radio_paypal, R.id.radio_tarjeta};
        String[] methods = {"paypal", "patreon"};
        for (int i = 0; i < radios.length; i++) {
            DonateMethodActivity page = methodPage();
            page.findViewById(radios[i]).performClick();
            page.findViewById(R.id.btnContinuar).performClick();
            Intent intent = shadowOf(page).getNextStartedActivity();
            assertEquals(DonateWebViewActivity.class.getName(), intent.getComponent().getClassName());

            // The page is built with the intent the method page started, so it gets whatever the
            // choice put into it.
            DonateWebViewActivity web = Robolectric.buildActivity(DonateWebViewActivity.class, intent).setup().get();
            String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals("https://media-site.example/donate/" + methods[i] + "/", url);
            // The service answers the address with its page.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            assertEquals(200, connection.getResponseCode());
            try (InputStream body = connection.getInputStream()) {
                // The page body names the method, for example ": paypal</p>".
                assertTrue(new String(body.readAllBytes(), StandardCharsets.UTF_8).contains(": " + methods[i] + "</p>"));
            }

            // Home is the toolbar's up item; pressing it is expected to finish the page rather
            // than start another.
            shadowOf(web).clickMenuItem(android.R.id.home);
            assertTrue(web.isFinishing());
        }
    }

    @Test
    public void theDialogStopsShowingOnceTicked() {
        // methodPage is not used here, so the key is unset and the page shows its dialog when it
        // is created.
        Robolectric.buildActivity(DonateMethodActivity.class).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Apoya a RalriRio", dialog.getTitleView().getText().toString());
        // Accepting with the box unticked only closes the dialog.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue("unticked, it stays on", PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getBoolean("SHOW_DONATE_DIALOG", true));

        // A second page opens a new dialog, which getLatestDialog now returns.
        Robolectric.buildActivity(DonateMethodActivity.class).setup();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.getView().findViewById(R.id.dontShowAgain)).setChecked(true);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).getBoolean("SHOW_DONATE_DIALOG", true));
        // Counting the shown dialogs before and after a third page proves that page opened none.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(DonateMethodActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
