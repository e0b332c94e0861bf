/*
 * Hosts the settings screen. The activity holds a preference fragment, applies the color theme and
 * hands a themeChanged flag back to its caller when the user leaves. The fragment builds its
 * entries from the settings XML and hides the storage entry when there is a single storage. It
 * also shows or removes the three notification sub-entries according to the stored
 * APP_NOTIFICATIONS switch. Changing the notification switch or the interval cancels or schedules
 * the StarterReceiver alarm, and picking a theme color opens a color dialog whose result returns
 * to the activity's onColorSelection.
 */
package mx.ralririo.pages.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.afollestad.materialdialogs.util.DialogUtils;

import mx.ralririo.R;
import mx.ralririo.common.Utils;
import mx.ralririo.common.utils.Log;
import mx.ralririo.core.files.StorageHelper;
import mx.ralririo.services.notification.StarterReceiver;

public class SettingsPage extends AppCompatActivity implements ColorChooserDialog.ColorCallback{
    /**
     * Set only when a primary (non-accent) color is chosen, and reported to the caller through the
     * result intent on back.
     */
    private boolean themeChanged;
    public static int ACTIVITY_ID = 35900;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_page);
        Log.d("onCreate", String.valueOf(Environment.getExternalStorageDirectory()));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        Utils.setAppTheme(this);
        // A fragment restored after a configuration change is already in content_frame, so a new
        // one is added only when none is found, which avoids stacking two copies.
        if(getSupportFragmentManager().findFragmentById(R.id.content_frame) == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsFragment()).commit();
        themeChanged = false;
    }
    @Override
    public void onBackPressed(){
        // The caller reads the themeChanged extra from this RESULT_OK intent to learn whether to
        // re-theme itself; the up button reaches this same path through onOptionsItemSelected.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("themeChanged", themeChanged);
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onColorSelection(@NonNull ColorChooserDialog dialog, @ColorInt int selectedColor){
        SharedPreferences sp = getApplicationContext().getSharedPreferences("NekoPage", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Accent picks only recolor the dialog library's buttons and widgets in memory through
        // ThemeSingleton; nothing is saved and themeChanged stays false.
        if(dialog.isAccentMode()){
            ThemeSingleton.get().positiveColor = DialogUtils.getActionTextStateList(this, selectedColor);
            ThemeSingleton.get().neutralColor = DialogUtils.getActionTextStateList(this, selectedColor);
            ThemeSingleton.get().negativeColor = DialogUtils.getActionTextStateList(this, selectedColor);
            ThemeSingleton.get().widgetColor = selectedColor;
        }
        else{
            themeChanged = true;
            Toast.makeText(this, "Se ha cambiado el tema exitosamente...", Toast.LENGTH_SHORT).show();
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so setAppTheme on the next line already sees the new color.
            edit.putInt("themeColor", selectedColor);
            edit.apply();
            Utils.setAppTheme(this);
        }
    }
    @Override
    public void onColorChooserDismissed(@NonNull ColorChooserDialog dialog){}
    /**
     * Preference screen whose click listener handles the five top-level entries by key, while the
     * interval entry has its own change listener.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener{
        /**
         * Kept as fields because the notification switch later adds these entries to their
         * category and removes them again, and a removed preference can no longer be found by key.
         */
        private CheckBoxPreference mMoreNotificationsPref, mBootNotificationsPref;
        private ListPreference mTimeNotificationsPref;
        @Override
        public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey){
            setPreferencesFromResource(R.xml.settings, rootKey);
            Preference appTheme = findPreference("APP_THEME");
            Preference appNotifications = findPreference("APP_NOTIFICATIONS");
            Preference appStorage = findPreference("APP_STORAGE");
            Preference appAbout = findPreference("APP_ABOUT");
            Preference appPlayer = findPreference("APP_PLAYER");
            mMoreNotificationsPref = findPreference("MORE_NOTIFICATIONS");
            mTimeNotificationsPref = findPreference("TIME_NOTIFICATIONS");
            mBootNotificationsPref = findPreference("BOOT_NOTIFICATIONS");
            // With exactly one storage there is nothing to choose, so the storage entry is hidden.
            if(StorageHelper.getStorages(true).size() == 1)
                appStorage.setVisible(false);
            // The master switch counts as on when it was never saved, so a fresh install shows the
            // sub-entries.
            boolean allNotifications = mMoreNotificationsPref.getSharedPreferences().getBoolean("APP_NOTIFICATIONS", true);
            PreferenceCategory preferenceCategory = getPreferenceManager().findPreference("CATEGORY_NOTIFICATIONS");
            if(preferenceCategory != null)
                if(allNotifications){
                    preferenceCategory.addPreference(mMoreNotificationsPref);
                    preferenceCategory.addPreference(mTimeNotificationsPref);
                    preferenceCategory.addPreference(mBootNotificationsPref);
                }
                else {
                    preferenceCategory.removePreference(mMoreNotificationsPref);
                    preferenceCategory.removePreference(mTimeNotificationsPref);
                    preferenceCategory.removePreference(mBootNotificationsPref);
                }
            // Runs before the ListPreference stores the new choice. For newValue "2" the toast
            // reads 2 × 900000 ms / 60000 = 30 minutes.
            mTimeNotificationsPref.setOnPreferenceChangeListener((preference, newValue) -> {
                // The editor's pending put is not visible through sp until apply, so getString
                // still returns the previously stored interval (default "1"), and the comparison
                // detects a real change.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor preferencesEditor = sp.edit();
                preferencesEditor.putString("TIME_NOTIFICATIONS", newValue.toString());
                String timePreferences = sp.getString("TIME_NOTIFICATIONS", "1");
                if(!timePreferences.contentEquals(newValue.toString())){
                    preferencesEditor.apply();
                    // Any existing alarm is cancelled before rescheduling, so that only the alarm
                    // with the new interval remains.
                    if(StarterReceiver.getExistIntent(getActivity()))
                        StarterReceiver.cancelAlarm(getActivity());
                    StarterReceiver.setupAlarm(getActivity());
                }
                // Each step is AlarmManager.INTERVAL_FIFTEEN_MINUTES (15 minutes); shown to the user in minutes
                Toast.makeText(getActivity(), "Intervalo cambiado a " + (Integer.parseInt(newValue.toString()) * AlarmManager.INTERVAL_FIFTEEN_MINUTES / 60000L) + " minutos...", Toast.LENGTH_SHORT).show();
                // Returning true lets the ListPreference persist newValue itself as well. Entry
                // values must be numeric strings, since parseInt in the toast throws otherwise.
                return true;
            });

            // All five top-level entries share onPreferenceClick, which tells them apart by key.
            appStorage.setOnPreferenceClickListener(this);
            appPlayer.setOnPreferenceClickListener(this);
            appTheme.setOnPreferenceClickListener(this);
            appNotifications.setOnPreferenceClickListener(this);
            appAbout.setOnPreferenceClickListener(this);
        }
        @Override
        public boolean onPreferenceClick(Preference preference){
            if(preference.getKey().contentEquals("APP_NOTIFICATIONS")){
                // The stored switch value decides both the alarm action and which sub-entries are
                // shown.
                boolean allNotifications = preference.getSharedPreferences().getBoolean("APP_NOTIFICATIONS", true);
                // The alarm is cancelled only when one exists and notifications are off, and
                // scheduled only when none exists and they are on, so no alarm is scheduled while
                // one already exists.
                if(StarterReceiver.getExistIntent(getActivity()) && !allNotifications)
                    StarterReceiver.cancelAlarm(getActivity());
                else if(!StarterReceiver.getExistIntent(getActivity()) && allNotifications)
                    StarterReceiver.setupAlarm(getActivity());
                PreferenceCategory preferenceCategory = preference.getPreferenceManager().findPreference("CATEGORY_NOTIFICATIONS");
                if(preferenceCategory != null)
                    if(allNotifications){
                        preferenceCategory.addPreference(mMoreNotificationsPref);
                        preferenceCategory.addPreference(mTimeNotificationsPref);
                        preferenceCategory.addPreference(mBootNotificationsPref);
                    }
                    else {
                        preferenceCategory.removePreference(mMoreNotificationsPref);
                        preferenceCategory.removePreference(mTimeNotificationsPref);
                        preferenceCategory.removePreference(mBootNotificationsPref);
                    }
                Toast.makeText(this.getActivity(), "Las notificaciones han sido " + (allNotifications ? "activadas" : "desactivadas") + "...", Toast.LENGTH_SHORT).show();
            }
            if(preference.getKey().contentEquals("APP_THEME")){
                // The dialog preselects the current theme color and allows only palette choices;
                // its result arrives in the hosting activity's onColorSelection.
                @ColorInt int currentColor = Utils.getCurrentColor(getActivity());
                new ColorChooserDialog.Builder(getActivity(), R.string.themes)
                    .allowUserColorInput(false)
                    .allowUserColorInputAlpha(false)
                    .dynamicButtonColor(false)
                    .doneButton(R.string.done)
                    .cancelButton(R.string.cancel)
                    .backButton(R.string.back)
                    .titleSub(R.string.themes)
                    .preselect(currentColor)
                    .show(getActivity());
            }
            // Keys are distinct, so at most one of these branches runs per click.
            if(preference.getKey().contentEquals("APP_STORAGE"))
                startActivityForResult(new Intent(getActivity(), StoragePage.class), 0);
            if(preference.getKey().contentEquals("APP_ABOUT"))
                startActivityForResult(new Intent(getActivity(), AboutPage.class), 0);
            if(preference.getKey().contentEquals("APP_PLAYER"))
                startActivityForResult(new Intent(getActivity(), PlayerPage.class), 0);
            // Returning true marks the click as handled.
            return true;
        }
    }
}
