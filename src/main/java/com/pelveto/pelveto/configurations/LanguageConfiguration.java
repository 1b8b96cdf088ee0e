/*
 * Holds one language's settings read from a JSON object, each with a default when absent: the
 * canonical and regular server hosts, an EU flag, a name, a translation value, and a map of URL
 * parts keyed by code.
 */
package com.pelveto.pelveto.configurations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LanguageConfiguration {
    private final String canonicalServer;
    private final String server;
    private final boolean isEU;
    private final String name;
    private final String translation;
    /**
     * Filled from the "urlParts" object; optString turns non-string values into text, so a number
     * 5 is stored as "5".
     */
    private final Map<String, String> urlParts = new HashMap<>();

    public LanguageConfiguration(JSONObject inJSON) {
        JSONObject theParts = inJSON.optJSONObject("urlParts");
        canonicalServer = inJSON.optString("canonical-server", "www.pelveto.com");
        server = inJSON.optString("server", "android.pelveto.com");
        isEU = inJSON.optBoolean("isEU", false);
        name = inJSON.optString("name", "");
        translation = inJSON.optString("translation", "translation");

        if (theParts != null) {
            Iterator<String> theIterator = theParts.keys();
            while(theIterator.hasNext()) {
                String theCode = theIterator.next();
                String theValue = theParts.optString(theCode);
                if (theValue != null) {
                    urlParts.put(theCode, theValue);
                }
            }
        }
    }

    public String getCanonicalServer() {
        return canonicalServer;
    }

    public String getServer() {
        return server;
    }

    public boolean getIsEU() {
        return isEU;
    }

    public String getName() {
        return name;
    }

    public String getTranslation() {
        return translation;
    }

    /**
     * Returns null when the code has no URL part.
     */
    public String getURLPartForLanguage(String inCode) {
        return getURLParts().get(inCode);
    }

    /**
     * Returns the live map. PelvetoConfiguration.languages can hold this same instance, so changes
     * show there too.
     */
    public Map<String, String> getURLParts() {
        return urlParts;
    }
}
