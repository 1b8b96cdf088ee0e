package com.pelveto.pelveto.httpRequests;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decomposes an URL and supplies components found in the URL
 */
public class UrlDecomposer {

	public static final String TAG = "UrlDecomposer";

	/**
	 * Decodiere eine Pelveto URL in Komponenten
	 *
	 * @param inURL URL zum Dekomposieren
	 * @return the Url components or null in case of failure
	 */
	static public UrlComponents decodeUrl(String inURL) {
		// Stays null if neither pattern matches; a malformed URL also returns null.
		UrlComponents theDecodedURL = null;
		String theHost;

		URL theURLObject;
		try {

			theURLObject = new URL(inURL);
			theHost = theURLObject.getHost();

		} catch (MalformedURLException anException) {
			PelvetoApplication.printStackTrace(anException);
			return null;
		}
		HashMap<String, String> theParameters = new HashMap<String, String>();

		String theQuery = theURLObject.getQuery();
		if (theQuery != null) {
			String[] theSplitQuery = theQuery.split("&");
			for (String s : theSplitQuery) {

				// Pairs without "=", with an empty value ("a=" splits to one part) or with several
				// "=" are dropped. Values are not decoded here.
				String[] kvPair = s.split("=");
				if (kvPair.length == 2) {
					theParameters.put(kvPair[0], kvPair[1]);
				}
			}
		}

		// Path form. Example: "/aa-bb/x/house.html" gives "aa", "bb" and "house".
		Pattern PathPattern = Pattern.compile("\\/(\\w+)-(\\w+)\\/\\w+\\/(.+)\\.html");
		// Query form. [ueryx]* accepts "query", "qe" and "qx". Example: "/aa-bb/search?q=house"
		// gives group 4 "house". Both patterns run on the whole URL string, host included.
		Pattern QueryPattern = Pattern.compile("/(\\w+)-(\\w+)/(search\\?.*&q|search\\?q|)[ueryx]*=([^&]*)");
		Matcher PathMatcher = PathPattern.matcher(inURL);
		Matcher QueryMatcher = QueryPattern.matcher(inURL);
		String theWordType;
		String theMainWord = null;
		Boolean theAutocompletion = false;

		// Matches "qe=" anywhere in the URL, including inside other parameter names or values.
		if (inURL.contains("qe=")) {
			theAutocompletion = true;
		}

		theWordType = "";
		if (theParameters.containsKey("wt")) {
			theWordType = theParameters.get("wt");
		}

		if (theParameters.containsKey("_mainQuery")) {
			theMainWord = robustlyDecodeUrl(theParameters.get("_mainQuery"));
		}

		// The path form takes precedence over the query form.
		if (PathMatcher.find() && PathMatcher.groupCount() > 2) {

			String theID1 = PathMatcher.group(1);
			String theID2 = PathMatcher.group(2);

			String theLocale1 = PelvetoConfiguration.urlLanguageToLocale(theID1);
			String theLocale2 = PelvetoConfiguration.urlLanguageToLocale(theID2);

			String theDictionary = PelvetoConfiguration.localePairToDictionary(theLocale1, theLocale2);

			theDecodedURL = new UrlComponents(theID1, theID2, PathMatcher.group(3), theWordType, theHost, theDictionary, theAutocompletion, theMainWord);
		} else if (QueryMatcher.find() && QueryMatcher.groupCount() > 2) {

			String theID1 = QueryMatcher.group(1);
			String theID2 = QueryMatcher.group(2);

			String theLocale1 = PelvetoConfiguration.urlLanguageToLocale(theID1);
			String theLocale2 = PelvetoConfiguration.urlLanguageToLocale(theID2);

			String theDictionary = PelvetoConfiguration.localePairToDictionary(theLocale1, theLocale2);

			theDecodedURL = new UrlComponents(theID1, theID2, QueryMatcher.group(4), theWordType, theHost, theDictionary, theAutocompletion, theMainWord);
		}

		// Decode word part
		if (theDecodedURL != null && theDecodedURL.word != null) {
			// Any decoding error leaves the raw word in place.
			try {
				PelvetoApplication.DebugLog(TAG, "1:" + theDecodedURL.word);
				theDecodedURL.word = robustlyDecodeUrl(theDecodedURL.word);
				PelvetoApplication.DebugLog(TAG, "2:" + theDecodedURL.word);
			} catch (Exception e) {
				PelvetoApplication.DebugLog(TAG, "ERROR:" + theDecodedURL.word);
			}
		}

		return theDecodedURL;
	}


	static public String robustlyDecodeUrl(String encoded) {
		try {
			// Percent-decoding runs first, so "%26%2365%3B" becomes "&#65;" and is then turned
			// into "A".
			encoded = URLDecoder.decode(encoded, "UTF8");        // UTF8 decoding (%20 etc.)
		} catch (Exception e) {
		}

		// special character in html like &#114;
		Pattern regEx = Pattern.compile("(&#\\d{1,6};|&#x[0-9A-Fa-f]{1,6};|<br\\s*/?>)");
		Matcher m = regEx.matcher(encoded);
		// The matcher restarts after each replacement, and all copies of a code are replaced at
		// once. Text produced by a replacement can form a new entity, which is decoded too:
		// "&#38;#65;" gives "&#65;" and then "A".
		while (m.find()) {
			String code = m.group(0);
			encoded = encoded.replace(code, translateSpecialCharacter(code));
			m = regEx.matcher(encoded);
		}
		return encoded;
	}


	private static String translateSpecialCharacter(String s) {
		// The semicolon is stripped before parsing. Examples: "&#x41;" becomes 0x41, which is "A";
		// "&#65;" also becomes "A"; any <br> becomes a space.
		if (s.endsWith(";")) {
			s = s.replaceAll(";", "");
		}
		if (s.startsWith("<br")) {
			s = " ";
		} else if (s.startsWith("&#x")) {
			int skip = 3;
			int x = Integer.valueOf(s.substring(skip), 16);
			s = new String(Character.toChars(x));
		} else if (s.startsWith("&#")) {
			int skip = 2;
			int d = Integer.valueOf(s.substring(skip), 10);
			s = new String(Character.toChars(d));
		}
		return s;
	}

}
