/*
 * Builds the values attached to requests to the server: a salted MD5 header over a URL's path and
 * query, a signed parameter tail for search URLs, and a set of cookie values together with the
 * host they belong to. Each signature is an MD5 string of a fixed-format text built from request
 * fields.
 */
package com.pelveto.pelveto.httpRequests;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.tools.Hash;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class SignatureComposer {

	public static final String TAG = "COOKIE_Signature";

	/**
	 * Returns an empty header instead of throwing when the URL cannot be parsed.
	 */
	static public String getXSignatureHeader(String inURL) {
		try {
			return getXSignatureHeader(new URL(inURL));
		} catch (MalformedURLException e) {
			return "";
		}
	}

	static public String getXSignatureHeader(URL theURL) {
		String thePath = theURL.getPath() + "?" + theURL.getQuery();
		// The salt goes into the signed text and is also put in front of the hash, so the header
		// is the salt followed by the MD5 string.
		String theSalt = Hash.getSalt();
		String theSignature = String.format("voc(%1$s:%2$s)aby", thePath, theSalt);
		String theHash = Hash.getMD5String(theSignature);
		String theHeader = theSalt + theHash;

		return theHeader;
	}


	static public String getSignedUrlAppendix(PelvetoQuery inQuery) {
		String theAppVersion = PelvetoApplication.getAppRevision();

		// limit is 0 unless the query is for the history
		int limit = 0;
		if(inQuery.getIsForHistory()) {
			limit = 2;
		}

		// ac is fixed at 1 and goes both into the signed text and into the URL parameters.
		long ac = 1;

		// create signature for URL
		String theSignature =
				String.format("lin(%1$s:%2$s:%3$d:%4$d:%5$s)guee",
								inQuery.getDictionary().toLowerCase(),
								inQuery.getWord(),
								ac,
								limit,
								theAppVersion);

		String theURLSignature = Hash.getMD5String(theSignature);

		// The appendix starts with "&", so it only forms valid parameters after a URL that already
		// has a query string. limit and ac are sent with the same values that were signed.
		String theURLAppendix =
				String.format("&v=%1$s&h=%2$s&limit=%3$d&ac=%4$d",
								theAppVersion,
								theURLSignature,
								limit,
								ac);

		return theURLAppendix;
	}

	/**
	 * Fills a three-slot array: the app-version cookie, the interface-language cookie, and a
	 * host-override cookie that is set only for local hosts. Slots that are not used stay null.
	 * Returns null for a malformed URL or one with an empty host; otherwise it stores the protocol
	 * plus host in outCookieHost.
	 */
	static public String[] getCookies(String inURL, AtomicReference<String> outCookieHost) {

		try {
			String[] thoseCookies = new String[]{null, null, null};

			URL theURL = new URL(inURL);
			if (theURL.getHost().length() > 0) {
				thoseCookies[0] = AppSettings.getAppVersionCookieValue();

				// With a German default locale, for example, the language "de" is passed as "DE".
				thoseCookies[1] = PelvetoApplication.getAppContext().getString(R.string.cookie_il, Locale.getDefault().getLanguage().toUpperCase());

				PelvetoApplication.DebugLog(TAG, thoseCookies[0]);
				PelvetoApplication.DebugLog(TAG, thoseCookies[1]);

				String theCookieHost = theURL.getProtocol() + "://" + theURL.getHost();
				if (theURL.getHost().equalsIgnoreCase("127.0.0.1") | theURL.getHost().equalsIgnoreCase("localhost")) {
					String theOverrideHost = PelvetoConfiguration.getServer(AppSettings.getCurrentDictionary(), false);
					thoseCookies[2] = PelvetoApplication.getAppContext().getString(R.string.cookie_override_host, theOverrideHost);
					PelvetoApplication.DebugLog(TAG, thoseCookies[2]);
				}

				outCookieHost.set(theCookieHost);
				return thoseCookies;
			}
		} catch (MalformedURLException anException) {
			PelvetoApplication.printStackTrace(anException);
		}

		return null;
	}

}
