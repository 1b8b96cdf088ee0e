/*
 * Turns a PelvetoQuery into the full request URL. It picks the host (the configured server, an
 * override URL or the offline host) and maps the dictionary's two locales to URL language parts.
 * It then fills one of two patterns from AppSettings, canonical or plain, and in the plain case
 * appends flags taken from the query and the settings. The signed appendix from SignatureComposer
 * is appended last.
 */
package com.pelveto.pelveto.httpRequests;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.LanguageConfiguration;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.search.PelvetoQuery;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class UrlComposer {

	public static final String TAG = "UrlComposer";

	static public String getUrl(PelvetoQuery inQuery,
										  boolean inIsCanonical,
										  boolean inIsOffline) {

		boolean theIsOffline;
		boolean theUseCanonical;

		theIsOffline = inIsOffline || AppSettings.isOffline();
		// Autocomplete queries always use the plain pattern, whatever inIsCanonical says.
		theUseCanonical = !inQuery.getIsAutocomplete() && inIsCanonical;

		String theURL;

		String[] theLanguages = PelvetoConfiguration.splitLanguagePairLocales(inQuery.getDictionary());

		String theServerURL = AppSettings.getOverrideServerUrl();
		String theServer = PelvetoConfiguration.getServer(inQuery.getDictionary(), theUseCanonical);

		String theVersion = AppSettings.getAppVersionQueryparameter();

		// The URL language parts always come from the English configuration, whatever the device
		// locale.
		LanguageConfiguration theLanguageConfiguration = PelvetoConfiguration.getLanguageConfiguration("en");

		String theFirstLanguage = theLanguageConfiguration.getURLPartForLanguage(theLanguages[0]);
		String theSecondLanguage = theLanguageConfiguration.getURLPartForLanguage(theLanguages[1]);

		String theQueryString = inQuery.getWord();

		// A non-blank override URL replaces the configured server, but the offline host below
		// takes precedence over both.
		if (theServerURL.trim().length() > 0) {
			theServer = theServerURL;
		}

		if (theIsOffline) {
			theServer = AppSettings.getOfflineHost();
		} else {
			theServer = AppSettings.getHostPrefix() + theServer;
		}

		try {
			// If encoding fails, the raw word is used unchanged.
			theQueryString = URLEncoder.encode(theQueryString, "UTF8");
		} catch (Exception anException) {
			PelvetoApplication.printStackTrace(anException);
		}

		if (theUseCanonical) {

			String translation = theLanguageConfiguration.getTranslation();

			theURL = String.format(AppSettings.getServerUrlPattern(true),
					theServer, theFirstLanguage, theSecondLanguage, theQueryString, theVersion, translation);
		} else {
			// Sends the device language in upper case. European Portuguese, where language and
			// country are both "pt", is sent as "PT_pt".
			String IL_parameter = Locale.getDefault().getLanguage().toUpperCase();
			if ("pt".equalsIgnoreCase(IL_parameter) && "pt".equalsIgnoreCase(Locale.getDefault().getCountry()))
				IL_parameter = "PT_pt";

			theURL = String.format(AppSettings.getServerUrlPattern(false),
					theServer, theFirstLanguage, theSecondLanguage, theQueryString, theVersion, IL_parameter);

			if (inQuery.getIsForHistory()) {
				// History lookups switch the query parameter to an exact match. This only takes
				// effect if the filled pattern contains "&query=".
				theURL = theURL.replace("&query=", "&exact=1&qx=");
			}

			if (inQuery.getIsAutocomplete()) {
				theURL += "&autocompletionStart=1";
			}

            if (AppSettings.getShowOfflineDictTeaser()) {
                theURL += "&offlineDictTeaser=1";
            }

            if (AppSettings.getDisableIVWMeasurement()) {
                theURL += "&disableIVW=1";
            }

            if (inQuery.getWordType() != null && inQuery.getWordType().length() > 0) {
                theURL += "&wt=" + inQuery.getWordType();

            }

            if (!AppSettings.getInstall_referrer().isEmpty()) {
                theURL += "&campaign=" + encode(AppSettings.getInstall_referrer());
            }

            if(inQuery.isContextSensitive()) {
                theURL += "&_mainQuery="+encode(inQuery.getMainQuery());
            }

			// Extra parameters are appended as they are, without encoding.
			if (inQuery.getExtraParameters() != null) {
				theURL += "&" + inQuery.getExtraParameters();
			}
		}

        if(theIsOffline) {
            // Offline requests are always sent over plain HTTP.
            theURL = theURL.replace("https://", "http://");
		}

		// The signed appendix is added for both patterns and ends the URL.
		theURL += SignatureComposer.getSignedUrlAppendix(inQuery);

		return theURL;
	}

    /**
     * Returns an empty string if UTF-8 encoding is rejected, so the parameter is sent with no
     * value.
     */
    private static String encode(String inString) {
        String theString = "";
        try {
            theString = URLEncoder.encode(inString,"UTF8");
        } catch(UnsupportedEncodingException inEx){
        }
        return theString;
    }
}
