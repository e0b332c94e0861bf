package mx.ralririo.pages.donations;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mx.ralririo.R;

/**
 * Shows the donation page of the method chosen in DonateMethodActivity ("method" extra: 1 PayPal,
 * 2 Patreon) inside a WebView.
 */
public class DonateWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate_webview);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        setTitle("Invitame un ramen");
        WebView webView = findViewById(R.id.webView);
        // Links of the page open in this same view, and the payment pages need JavaScript.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        if (getIntent().getIntExtra("method", DonateMethodActivity.PAYPAL_METHOD) == DonateMethodActivity.PATREON_METHOD) {
            webView.loadUrl(getString(R.string.donate_patreon_url));
        } else {
            webView.loadUrl(getString(R.string.donate_paypal_url));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
