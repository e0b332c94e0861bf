/*
 * Hosts the player settings screen: a toolbar with an up button over a preference fragment built
 * from player_settings. The fragment fills the equalizer list at run time from the presets the
 * player reports, so the stored value is always "-1" or a preset index. MediaOptions.getEqualizer
 * parses that value and treats a negative one as off.
 */
package mx.ralririo.pages.settings;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.videolan.libvlc.MediaPlayer;

import mx.ralririo.R;
import mx.ralririo.common.Utils;

/**
 * Player options, in the default preferences where MediaService and MediaOptions read them.
 */
public class PlayerPage extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        Utils.setAppTheme(this);
        // The fragment is added only when the frame is empty. When the activity is recreated, the
        // fragment manager restores the old fragment, and replacing it would throw away its
        // restored state.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new PlayerFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public static class PlayerFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
            setPreferencesFromResource(R.xml.player_settings, rootKey);
            // The equalizer's presets come from the player: "-1" is off, else the preset index.
            int count = MediaPlayer.Equalizer.getPresetCount();
            // There is one extra slot for the off entry. For example, with 3 presets the entries
            // are "Desactivado" and three names, and the values are "-1", "0", "1" and "2".
            CharSequence[] entries = new CharSequence[count + 1];
            CharSequence[] values = new CharSequence[count + 1];
            entries[0] = "Desactivado";
            values[0] = "-1";
            for (int i = 0; i < count; i++) {
                entries[i + 1] = MediaPlayer.Equalizer.getPresetName(i);
                values[i + 1] = String.valueOf(i);
            }
            // The key "equalizer_preset" must exist in player_settings, since the result is used
            // without a null check.
            ListPreference equalizer = findPreference("equalizer_preset");
            equalizer.setEntries(entries);
            equalizer.setEntryValues(values);
        }
    }
}
