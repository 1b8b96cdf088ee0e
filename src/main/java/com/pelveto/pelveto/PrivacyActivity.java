/*
 * Shows the localized privacy page in a WebView, with a checkbox that stores whether IVW
 * measurement is disabled and a link that opens the licenses screen. The overridden web client
 * marks every link in the page as external, and each resume reports a screen view to Analytics.
 */
package com.pelveto.pelveto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelveto.pelveto.browserInteraction.ExternalURLWebViewClient;
import com.pelveto.pelveto.configurations.AppSettings;

public class PrivacyActivity extends AppCompatActivity {


    /**
     * Returning true for every URI makes ExternalURLWebViewClient treat all navigation from the
     * page as external.
     */
    private final WebViewClient webViewClient = new ExternalURLWebViewClient(this) {
        @Override
        protected boolean isExternalURI(final Uri inURI) {
            return true;
        }
    };

    public WebViewClient getWebViewClient() {
        return this.webViewClient;
    }

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        setContentView(R.layout.activity_privacy_layout);

        WebView theWebView = (WebView) this.findViewById(R.id.privacy_webView);
        ActionBar theActionBar = this.getSupportActionBar();
        String thePage = PelvetoApplication.getLocalizedAssetPath("privacy.html");
        TextView theLicensesLink = (TextView) this.findViewById(R.id.link_licenses);
        final CheckBox theIVWCheckBox = (CheckBox) this.findViewById(R.id.privacy_checkbox_ivw);

        // getSupportActionBar() may return null here. In that case no up button is shown.
        if (theActionBar != null) {
            theActionBar.setDisplayHomeAsUpEnabled(true);
            theActionBar.show();
        }

        theWebView.setWebViewClient(this.getWebViewClient());
        theWebView.loadUrl(thePage);

        // The checkbox shows the stored setting before the listener is attached, so setting its
        // initial state doesn't write the value back. A change only updates AppSettings, and
        // PelvetoApplication reads it in initIOLSession when the app starts.
        theIVWCheckBox.setChecked(AppSettings.getDisableIVWMeasurement());
        theIVWCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(final CompoundButton inView, final boolean inIsChecked) {
                                                          AppSettings.setDisableIVWMeasurement(inIsChecked);
                                                      }
                                                  }
        );
        theLicensesLink.setClickable(true);

        theLicensesLink.setOnClickListener(new View.OnClickListener() {
                                               public void onClick(View inView) {
                                                   // Opens the licenses screen on top of this one.
                                                   Intent theIntent = new Intent(PrivacyActivity.this, LicensesActivity.class);

                                                   PrivacyActivity.this.startActivity(theIntent);
                                               }
                                           }
        );

    }

    @Override
    protected void onResume() {
        // Reports the view on every resume, including returns from the licenses screen.
        PelvetoApplication.trackActivityView("PrivacyActivity");
        super.onResume();
    }
}
