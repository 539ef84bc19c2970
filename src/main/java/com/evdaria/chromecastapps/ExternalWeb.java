/*
 * An activity hosting a WebView that loads the URL given in the intent. Its up button just
 * finishes it, returning to whichever screen started it.
 */
package com.evdaria.chromecastapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page (extra "url") inside the app, titled with the extra "title".
 */
public class ExternalWeb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_web);

        setTitle(getIntent().getStringExtra("title"));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView web = findViewById(R.id.external_webview);
        // Links inside the page keep opening here instead of in a browser.
        web.setWebViewClient(new WebViewClient());
        // Script is turned on so pages that need it render; they run inside this activity's
        // WebView.
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above. It closes this screen rather than
        // navigating to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
