/*
 * Shows the bundled LICENSES.html asset in a WebView, with an up button in the action bar when one
 * exists. The page uses a client whose isExternalURI override answers true for every URI.
 */
package com.pelveto.pelveto;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelveto.pelveto.browserInteraction.ExternalURLWebViewClient;

public class LicensesActivity extends AppCompatActivity {
    public WebViewClient getWebViewClient()
    {
        return webViewClient;
    }

    private final WebViewClient webViewClient = new ExternalURLWebViewClient(this)
    {
        @Override
        protected boolean isExternalURI(Uri inURI)
        {
            return true;
        }
    };
    
    @Override
    protected void onCreate(Bundle inSavedInstanceState)
    {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.activity_licenses);
        WebView theWebView = (WebView)this.findViewById(R.id.licenses_webView);
        // This is the AppCompat action bar. It can be null, hence the check below.
        ActionBar theActionBar = getSupportActionBar();
        theWebView.setWebViewClient(getWebViewClient());
        theWebView.loadUrl("file:///android_asset/LICENSES.html");
        if(theActionBar != null)
        {
            theActionBar.setDisplayHomeAsUpEnabled(true);
            theActionBar.show();
        }
    }

    @Override
    protected void onResume() {
        // The view is recorded under the name "LicenseActivity" before the framework's own resume
        // work runs.
        PelvetoApplication.trackActivityView("LicenseActivity");
        super.onResume();
    }
}
