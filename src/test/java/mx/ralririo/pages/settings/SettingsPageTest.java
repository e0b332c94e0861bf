package mx.ralririo.pages.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;

import java.io.File;

import mx.ralririo.R;
import mx.ralririo.services.notification.StarterReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceFragmentCompat fragment(androidx.fragment.app.FragmentActivity page) {
        return (PreferenceFragmentCompat) page.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Preference click(androidx.fragment.app.FragmentActivity page, String key) {
        Preference preference = fragment(page).findPreference(key);
        preference.performClick();
        idle();
        return preference;
    }

    private static int toolbarColor(androidx.appcompat.app.AppCompatActivity page) {
        Toolbar toolbar = page.findViewById(R.id.toolbar);
        return ((ColorDrawable) toolbar.getBackground()).getColor();
    }

    private static GridView grid(View view) {
        if (view instanceof GridView)
            return (GridView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void chosenThemeColourIsStoredAndTakenByThePages() {
        SettingsPage page = Robolectric.buildActivity(SettingsPage.class).setup().get();
        click(page, "APP_THEME");
        ColorChooserDialog chooser = ColorChooserDialog.findVisible(page.getSupportFragmentManager(), ColorChooserDialog.TAG_PRIMARY);
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        GridView colours = grid(dialog.getCustomView());
        View red = colours.getAdapter().getView(0, null, colours);
        int chosen = Integer.parseInt(((String) red.getTag()).split(":")[1]);
        assertNotEquals(chosen, toolbarColor(page));
        red.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        assertEquals(chosen, app.getSharedPreferences("NekoPage", Context.MODE_PRIVATE).getInt("themeColor", -1));
        assertEquals(chosen, toolbarColor(page));
        assertEquals(chosen, toolbarColor(Robolectric.buildActivity(AboutPage.class).setup().get()));
        page.onBackPressed();
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("themeChanged", false));
    }

    @Test
    public void aboutShowsTheVersion() {
        AboutPage page = Robolectric.buildActivity(AboutPage.class).setup().get();
        android.widget.TextView version = page.findViewById(R.id.about_version);
        assertEquals("Versión 10127520", version.getText().toString());
    }
}
