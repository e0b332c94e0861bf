/*
 * Sets up a toolbar with an up button and fills the version line.
 */
package mx.ralririo.pages.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mx.ralririo.R;
import mx.ralririo.common.Utils;

/**
 * The app's name (the page's title) and version.
 */
public class AboutPage extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        Utils.setAppTheme(this);
        TextView version = findViewById(R.id.about_version);
        // The line reads as the app_name string, then " versión ", then whatever
        // Utils.getCurrentVersion returns.
        version.setText(getString(R.string.app_name) + " versión " + Utils.getCurrentVersion());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow, which closes this page like the back key.
        // The super call still runs for every item.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
