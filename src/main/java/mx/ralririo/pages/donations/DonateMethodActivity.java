/*
 * Lets the user pick one of two donation methods and opens DonateWebViewActivity with an int
 * "method" extra set to the chosen value. onCreate sets up the toolbar and views, and registers
 * this activity as the click listener for both radio buttons and the continue button, so onClick
 * handles every tap. onCreate then calls showDialog, which shows an information dialog unless a
 * stored preference turns it off. The dialog's checkbox can write that preference, so later
 * launches skip the dialog.
 */
package mx.ralririo.pages.donations;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.ThemeSingleton;

import mx.ralririo.NekoPage;
import mx.ralririo.R;

public class DonateMethodActivity extends AppCompatActivity implements View.OnClickListener {

    public static final int PATREON_METHOD = 2;
    public static final int PAYPAL_METHOD = 1;
    private RadioButton patreon;
    private RadioButton paypal;
    private Button continuar;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_donate_method);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle("Invitame un ramen");
        patreon = findViewById(R.id.radio_tarjeta);
        paypal = findViewById(R.id.radio_paypal);
        continuar = findViewById(R.id.btnContinuar);
        patreon.setOnClickListener(this);
        paypal.setOnClickListener(this);
        continuar.setOnClickListener(this);
        // Called on every creation, including when the activity is recreated, so the preference
        // check inside showDialog is the only thing that stops a repeat.
        showDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // The home item is handled here, but the superclass result is still returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each radio button clears the other by hand, which keeps at most one checked.
        if (v.getId() == R.id.radio_tarjeta) {
            paypal.setChecked(false);
        }
        if (v.getId() == R.id.radio_paypal) {
            patreon.setChecked(false);
        }
        if (v.getId() == R.id.btnContinuar) {
            // Continuing with nothing selected only shows a toast, and no activity is started.
            if (!patreon.isChecked() && !paypal.isChecked()) {
                Toast.makeText(this, "Debes elegir un método de pago", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(this, DonateWebViewActivity.class);
            // Both checks write the same key, so a later putExtra would overwrite an earlier one;
            // because of the clearing above, only one applies.
            if (paypal.isChecked()) {
                intent.putExtra("method", PAYPAL_METHOD);
            }
            if (patreon.isChecked()) {
                intent.putExtra("method", PATREON_METHOD);
            }
            startActivity(intent);
        }
    }

    public void showDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NekoPage.getAppContext());
        // Defaults to true, so the dialog shows until the user has ticked the checkbox once.
        boolean showDialog = prefs.getBoolean("SHOW_DONATE_DIALOG", true);
        if (!showDialog)
            return;
        // A widgetColor of zero means no colour has been set; this fills in the accent colour on
        // the shared singleton, so it also applies to later dialogs.
        if (ThemeSingleton.get().widgetColor == 0) {
            ThemeSingleton.get().widgetColor = ContextCompat.getColor(this, R.color.accent);
        }
        View view;
        try {
            // Inflated with a null parent; customView attaches it to the dialog.
            view = LayoutInflater.from(DonateMethodActivity.this).inflate(R.layout.dialog_donate, null);
        } catch (InflateException e) {
            throw new IllegalStateException("This device does not support Web Views.");
        }
        // The dialog is not cancelable and does not auto-dismiss, so only the callback below can
        // close it.
        new MaterialDialog.Builder(DonateMethodActivity.this)
                .theme(Theme.DARK)
                .title(R.string.titulo_dialogo_donar)
                .titleColor(getResources().getColor(R.color.colorAccent))
                .customView(view, false)
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .autoDismiss(false)
                .onAny((dialog, which) -> {
                    // The checkbox is read when the button is pressed; if it is unchecked, nothing
                    // is saved.
                    CheckBox cb = dialog.getView().findViewById(R.id.dontShowAgain);
                    boolean isChecked = cb.isChecked();
                    if (isChecked) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("SHOW_DONATE_DIALOG", false);
                        editor.apply();
                    }
                    // This call is needed because autoDismiss is false.
                    dialog.dismiss();
                })
                .build()
                .show();

    }

}
