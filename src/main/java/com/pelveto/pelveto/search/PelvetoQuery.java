/*
 * Holds one lookup: its word, word type, dictionary, autocomplete flag, an optional main query
 * and, optionally, the downloaded result page. It is written out by toJSON and read back by the
 * JSONObject constructor. The page is stored Base64-encoded and decoded into a byte cache only on
 * first read. equals, equalsIgnoringWordType and hashCode all treat a four-character dictionary
 * and its reversed halves alike, so "ende" matches "deen".
 */
package com.pelveto.pelveto.search;

import android.util.Base64;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PelvetoQuery {
    private static final String QUERY = "query";
    private static final String INDEX = "index";
    private static final String DICTIONARY = "dictionary";
    private static final String IS_AUTOCOMPLETE = "isAutocomplete";
    private static final String IS_FOR_HISTORY = "isForHistory";
    private static final String HISTORY_XML_BASE64 = "history_xml_b64";
    private static final String QUERY_TYPE = "querytype";
    private static final String WORDTYPE = "wordtype";
    private static final String MAIN_QUERY = "mainQuery";

    private String word;
    private long time;
    private String wordType;
    private String dictionary;
    private boolean isForHistory;
    private boolean isAutocomplete;
    private String historyXMLBase64;
    private byte[] historyXMLCache;
    private QueryType queryType;
    private String mainQuery = null;

    /**
     * Starts true for non-autocomplete queries built from words. It is neither written to nor read
     * from JSON, so a loaded query starts with false.
     */
    private boolean needsTracking;

    private boolean isHistoryOld = false;

    private String extraParameters;

    public PelvetoQuery(String inWord,
                        String inWordType,
                        boolean inIsAutocomplete,
                        String inDictionary,
                        boolean inHistory) {

        word = inWord;
        wordType = inWordType;
        isAutocomplete = inIsAutocomplete;
        dictionary = inDictionary;
        time = System.currentTimeMillis();
        isForHistory = inHistory;
        historyXMLBase64 = null;
        historyXMLCache = null;
        queryType = QueryType.TYPE_USER;
        // Autocomplete queries start as already tracked.
        needsTracking = !inIsAutocomplete;
    }

    public PelvetoQuery(JSONObject inJson) {
        // A missing key gives an empty string here, not null.
        word = inJson.optString(QUERY);
        wordType = inJson.optString(WORDTYPE, "");
        isAutocomplete = inJson.optBoolean(IS_AUTOCOMPLETE);
        dictionary = inJson.optString(DICTIONARY);
        time = inJson.optLong(INDEX);
        isForHistory = inJson.optBoolean(IS_FOR_HISTORY, false);
        // Only the encoded form is loaded; getHistoryXML decodes it when first asked.
        historyXMLBase64 = inJson.optString(HISTORY_XML_BASE64, null);
        historyXMLCache = null;

        int theType = inJson.optInt(QUERY_TYPE, QueryType.TYPE_USER.ordinal());
        // The type is stored by ordinal, and an unknown ordinal falls back to TYPE_USER.
        // Reordering the enum would change what saved values mean.
        queryType = (theType < QueryType.values().length ? QueryType.values()[theType] : QueryType.TYPE_USER);
        mainQuery = inJson.optString(MAIN_QUERY, null);
    }

    public PelvetoQuery(String inWord, String inWordType, boolean inIsAutocomplete, String inDictionary) {
        this(inWord, inWordType, inIsAutocomplete, inDictionary, false);
    }

    public JSONObject toJSON() {
        JSONObject theObject = new JSONObject();
        try {
            theObject.put(QUERY, getWord());
            theObject.put(DICTIONARY, getDictionary());
            theObject.put(INDEX, getTime());
            theObject.put(IS_AUTOCOMPLETE, getIsAutocomplete());
            theObject.put(IS_FOR_HISTORY, getIsForHistory());
            theObject.put(WORDTYPE, wordType);
            theObject.put(QUERY_TYPE, queryType.ordinal());

            // Optional keys are written only when set, which matches the null defaults the JSON
            // constructor uses.
            if (historyXMLBase64 != null) {
                theObject.put(HISTORY_XML_BASE64, historyXMLBase64);
            }

            if (mainQuery != null) {
                theObject.put(MAIN_QUERY, mainQuery);
            }
        } catch (JSONException anException) {
            PelvetoApplication.printStackTrace(anException);
            // A null result tells History.saveData to leave this query out.
            theObject = null;
        }

        return theObject;
    }

    private String getNormalizedDictionary() {
        String theDictionary = getDictionary();
        // Needs a dictionary of at least four characters. Both two-character halves are sorted so
        // that "ende" and "deen" both give "deen", and reversed pairs hash alike.
        String[] theLanguages = new String[]{theDictionary.substring(2, 4), theDictionary.substring(0, 2)};
        Arrays.sort(theLanguages);

        return theLanguages[0] + theLanguages[1];
    }

    @Override
    public int hashCode() {
        String theHash = String.format("%s:%s:%s:%s:%s",
                getWord(),
                getNormalizedDictionary(),
                getIsAutocomplete(),
                getWordType(),
                getMainQuery());

        return theHash.hashCode();
    }

    /**
     * An overload, not an override of equals(Object), so collections and List.contains ignore it.
     * All fields must match, with dictionaries compared case-insensitively in either order.
     */
    public boolean equals(PelvetoQuery inQuery) {
        boolean theResult = getWord().equals(inQuery.getWord()) &&
                (getIsAutocomplete() == inQuery.getIsAutocomplete()) &&
                (getWordType().equals(inQuery.getWordType())) &&
                (getMainQuery().equals(inQuery.getMainQuery()));

        String theDictionary = inQuery.getDictionary();
        String theReverseDictionary = theDictionary.substring(2, 4) + theDictionary.substring(0, 2);

        theResult &= getDictionary().equalsIgnoreCase(theDictionary) ||
                getDictionary().equalsIgnoreCase(theReverseDictionary);

        return theResult;
    }

    /**
     * Same test without the word type; History.saveQuery uses it to drop older duplicates.
     */
    public boolean equalsIgnoringWordType(PelvetoQuery inQuery) {
        boolean theResult = getWord().equals(inQuery.getWord()) &&
                (getIsAutocomplete() == inQuery.getIsAutocomplete()) &&
                (getMainQuery().equals(inQuery.getMainQuery()));

        String theDictionary = inQuery.getDictionary();
        String theReverseDictionary = theDictionary.substring(2, 4) + theDictionary.substring(0, 2);

        theResult &= getDictionary().equalsIgnoreCase(theDictionary) ||
                getDictionary().equalsIgnoreCase(theReverseDictionary);

        return theResult;
    }

    public String getMainQuery() {
        // Null becomes "", so the equals methods can compare main queries without null checks.
        return (mainQuery == null ? "" : mainQuery);
    }

    public void setMainQuery(String inMainQuery) {
        mainQuery = inMainQuery;
    }

    public boolean isContextSensitive() {
        return ((mainQuery != null) && !mainQuery.isEmpty());
    }

    public String getWord() { return word; }

    public String getWordType() { return wordType; }

    public boolean getIsAutocomplete() { return isAutocomplete; }

    public boolean getIsForHistory() { return isForHistory; }

    public String getDictionary() { return dictionary; }

    public PelvetoQuery setDictionary(String inValue) {
        // A page downloaded for another dictionary no longer applies, so both stored forms are
        // dropped. Returns this for chaining.
        if (!dictionary.equalsIgnoreCase(inValue)) {
            historyXMLBase64 = null;
            historyXMLCache = null;
        }
        dictionary = inValue;

        return this;
    }

    public void setQueryType(QueryType inType) {
        queryType = inType;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public long getTime() {
        return time;
    }

    public PelvetoQuery duplicate(String inOverrideDictionary) {
        String theDictionary = (inOverrideDictionary == null ? getDictionary() : inOverrideDictionary);

        // The copy gets a fresh time, isForHistory false, no page and no main query.
        return new PelvetoQuery(getWord(), getWordType(), getIsAutocomplete(), theDictionary);
    }

    @Override
    public String toString() {
        return "word: " + word + ", dictionary: " + dictionary +
                ", wordtype: " + wordType + ", autocomplete: " + isAutocomplete +
                ", time: " + time;
    }

    /**
     * Example: "  " is both empty and an init query, while null is empty only.
     */
    public boolean isEmpty() {
        return ((word == null) || (word.trim().length() == 0));
    }

    public boolean isInitQuery() {
        return ((word != null) && (word.trim().length() == 0));
    }

    public boolean getSaveInHistory() {
        // False when the word equals the last clipboard word from AppSettings, so History.append
        // stores nothing.
        return (getWord() != null) && !getWord().equals(AppSettings.getClipboardLastWord());
    }

    public boolean hasXML() {
        return (historyXMLBase64 != null);
    }

    public void setHistoryXML(byte[] inBytes) {
        // Null is ignored, so an existing page is kept.
        if (inBytes != null) {
            historyXMLBase64 = Base64.encodeToString(inBytes, Base64.NO_WRAP);
            historyXMLCache = inBytes;
        }
    }

    public byte[] getHistoryXML() {
        if (historyXMLBase64 == null) {
            return null;
        }

        if (historyXMLCache == null) {
            // Decoded once, then served from the cache.
            historyXMLCache = Base64.decode(historyXMLBase64, Base64.NO_WRAP);
        }
        return historyXMLCache;
    }

    public void setHistoryOld(boolean inValue) {
        isHistoryOld = inValue;
    }

    public boolean getHistoryOld() {
        return isHistoryOld;
    }

    public String getExtraParameters() {
        return extraParameters;
    }

    public void setExtraParameters(String inExtraParameters) {
        extraParameters = inExtraParameters;
    }

    public boolean needsTracking() {
        // An init query is never reported as needing tracking, whatever the flag holds.
        return (needsTracking && !isInitQuery());
    }

    public void markTracked() {
        needsTracking = false;
    }

    public enum QueryType {
        TYPE_USER,
        TYPE_AUTO,
        TYPE_RELOAD
    }
}
