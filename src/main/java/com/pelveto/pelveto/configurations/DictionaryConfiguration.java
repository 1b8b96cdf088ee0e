/*
 * Keeps, in static fields, the dictionary configuration parsed from a JSON file: the dictionary,
 * language and file-set entries, a minimal revision, and the settings that decide when a
 * copy-notification alert is shown. loadConfiguration picks the file, parseConfiguration checks
 * for the required keys, and setConfiguration stores the JSON objects and derives the ordered
 * dictionary keys from PelvetoConfiguration.languagePairsFlat. The getters build a new
 * FileInformation from a raw JSON entry on each call; only the JSON objects and the key order are
 * kept.
 */
package com.pelveto.pelveto.configurations;

import android.content.Context;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.tools.FileSystem;
import com.pelveto.pelveto.translationService.TranslationService;

import java.io.File;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryConfiguration {
    public static final String TAG = "DictionaryConfiguration";
    /**
     * Keys in the order of PelvetoConfiguration.languagePairsFlat; null until a configuration is
     * set, and an empty array after a failed one.
     */
    private static String[] dictionaryKeys = null;
    private static JSONObject jsonDictionaries = null;
    private static JSONObject jsonLanguages = null;
    private static JSONObject jsonFileSets = null;
    private static long minimalRevision = 0;

    private static int copyNotificationAlertDisplayRate;
    /**
     * Start counts at which the alert may show; reset to just 0 whenever the remote settings lack
     * a counts array.
     */
    private static Set<Integer> copyNotificationAlertStartCounts = Collections.singleton(0);

    /**
     * Requires "dictionaries" and "languages" objects; "remote" and "fileSets" are optional. The
     * minimal revision and remote settings are applied before the key sort, so if the sort throws
     * they stay updated while the stored JSON objects keep their previous values.
     */
    public static void setConfiguration(JSONObject inConfiguration) {
        try {
            JSONObject theDictionaries = inConfiguration.getJSONObject("dictionaries");
            JSONObject theRemoteConfiguration = inConfiguration.optJSONObject("remote");

            Set<String> theKeys = new HashSet<>();
            Iterator<String> theIterator = theDictionaries.keys();
            JSONObject theLanguages = inConfiguration.getJSONObject("languages");
            JSONObject theFileSets = inConfiguration.optJSONObject("fileSets");

            minimalRevision = inConfiguration.optLong("minimal-revision", 0);

            updateRemoteConfiguration(theRemoteConfiguration);

            while (theIterator.hasNext())
                theKeys.add(theIterator.next());

            // PelvetoConfiguration.loadConfiguration must have run first. A null languagePairsFlat
            // throws here and empties dictionaryKeys. Dictionary keys not listed there are
            // dropped.
            dictionaryKeys = sortStringsByArrayOrder(theKeys, PelvetoConfiguration.languagePairsFlat);

            jsonDictionaries = theDictionaries;
            jsonLanguages = theLanguages;
            jsonFileSets = theFileSets;
        } catch (Exception anException) {
            PelvetoApplication.printStackTrace(anException);
            dictionaryKeys = new String[0];
        }
    }

    /**
     * Called with null, it resets the rate to 0 and the start counts to {0}, so the alert never
     * shows. Example: rate 150 becomes 100 and -5 becomes 0; counts [3, -1, "x", 7] become {3, 7},
     * because negative and non-numeric entries read as -1 and are skipped.
     */
    public static void updateRemoteConfiguration(JSONObject inConfiguration) {
        int theRate = 0;
        copyNotificationAlertStartCounts = Collections.singleton(0);
        if (inConfiguration != null) {
            JSONArray theCounts = inConfiguration.optJSONArray("copyNotificationAlertStartCounts");
            theRate = Math.max(0, Math.min(100, inConfiguration.optInt("copyNotificationAlertDisplayRate", 0)));
            if (theCounts != null) {
                Set<Integer> theSet = new HashSet<>();
                for (int i = 0; i < theCounts.length(); i++) {
                    int theValue = theCounts.optInt(i, -1);
                    if (theValue >= 0) {
                        theSet.add(theValue);
                    }
                }
                copyNotificationAlertStartCounts = theSet;
            }
        }
        copyNotificationAlertDisplayRate = theRate;
    }

    /**
     * Returns the items in inOrder's order, dropping items absent from it; an item is removed from
     * the working set after its first match, so repeats in inOrder add it once. Example: items {b,
     * a, z} with order [a, c, b, a] give [a, b].
     */
    public static String[] sortStringsByArrayOrder(Collection<String> inItemsToOrder, List<String> inOrder) {
        List<String> theResult = new ArrayList<>();
        Set<String> theItemsToOrder = new HashSet<>(inItemsToOrder);

        for(String thePair : inOrder) {
            if (theItemsToOrder.contains(thePair)) {
                theResult.add(thePair);
                theItemsToOrder.remove(thePair);
            }
        }

        return theResult.toArray(new String[theResult.size()]);
    }

    /**
     * Returns false and leaves the current configuration untouched unless both "dictionaries" and
     * "languages" are present; malformed JSON throws to the caller.
     */
    private static boolean parseConfiguration(String inData) throws JSONException {
        JSONObject theObject = new JSONObject(inData);
        boolean theResult;

        if (theObject.has("dictionaries") && theObject.has("languages")) {
            setConfiguration(theObject);
            theResult = true;
        } else
            theResult = false;

        return theResult;
    }

    /**
     * Closes the stream even when reading or parsing throws.
     */
    public static boolean parseConfiguration(InputStream inStream) throws Exception{
        try {
            String theData = FileSystem.readFile(inStream);
            return parseConfiguration(theData);
        } finally {
            inStream.close();
        }
    }

    /**
     * A copy in the app's files directory under the same resource-defined name takes precedence
     * over the bundled asset.
     */
    public static boolean loadConfiguration(Context inContext) throws Exception {
        String theName = inContext.getString(R.string.filename_dict_conf);
        File theFile = new File(inContext.getFilesDir(), theName);

        InputStream theStream;
        if (theFile.exists())
            theStream = inContext.openFileInput(theFile.getName());
        else
            theStream = inContext.getAssets().open(theName);

        try {
            return parseConfiguration(theStream);
        } finally {
            theStream.close();
        }
    }

    public static int getCount() {
        return dictionaryKeys == null ? 0 : dictionaryKeys.length;
    }

    /**
     * Returns null when the container or entry is missing or not an object, or when "check",
     * "code", "plain-size", "size" or "time" is missing or mistyped, since the JSONException is
     * swallowed. Names under fileSets.android are resolved through getFileSetInformation; "count"
     * defaults to 0.
     */
    private static FileInformation getJsonInformation(String inKey, JSONObject inObject) {
        FileInformation theResult = null;

        if (inObject != null && inObject.has(inKey)) {
            JSONObject theObject = inObject.optJSONObject(inKey);
            if (theObject != null) {
                try {
                    JSONArray theUsedFileSets = null;
                    List<FileInformation> theFileSets = new ArrayList<>();
                    if (theObject.has("fileSets")) {
                        JSONObject theSets = theObject.optJSONObject("fileSets");
                        if (theSets != null && theSets.has("android")) {
                            theUsedFileSets = theSets.optJSONArray("android");
                        }
                    }
                    if (theUsedFileSets != null) {
                        for (int i = 0; i < theUsedFileSets.length(); i++) {
                            theFileSets.add(getFileSetInformation(theUsedFileSets.getString(i)));
                        }
                    }
                    theResult = new FileInformation(inKey, theObject.getString("check"), theObject.getString("code"), theObject.getLong("plain-size"), theObject.getLong("size"), theObject.getDouble("time"), theObject.optLong("count", 0), theFileSets);
                } catch (JSONException exception) {

                }

            }
        }

        return theResult;
    }

    /**
     * Chooses the table by code length: four characters look up a dictionary, two a language,
     * anything else a file set. Example: "deen" is read from the dictionaries, "de" from the
     * languages.
     */
    public static FileInformation getFileInformation(String inCode) {
        return (inCode.length() == 4) ? getDictionaryInformation(inCode) :
                (inCode.length() == 2) ? getLanguageInformation(inCode) :
                        getFileSetInformation(inCode);
    }

    public static FileInformation getDictionaryInformation(String inKey) {
        return getJsonInformation(inKey, jsonDictionaries);
    }

    public static FileInformation getDictionaryInformation(int inIndex) {
        return (inIndex < dictionaryKeys.length) ? getDictionaryInformation(dictionaryKeys[inIndex]) : null;
    }

    public static FileInformation getLanguageInformation(String inKey) {
        return getJsonInformation(inKey, jsonLanguages);
    }

    public static FileInformation getFileSetInformation(String inKey) {
        return getJsonInformation(inKey, jsonFileSets);
    }

    public static int getCopyNotificationAlertDisplayRate() {
        return copyNotificationAlertDisplayRate;
    }

    /**
     * Never shows while TranslationService.hasPermission() is true. On a listed start count,
     * nextInt(100) yields 0 to 99, so rate 30 shows for 30 of the 100 values, rate 0 never and
     * rate 100 always. On any other start count the result is AppSettings.DebugMode.
     */
    public static boolean shouldShowCopyNotificationAlert(int inStartCount) {
        boolean theShow = false;
        if (!TranslationService.hasPermission()) {
            if (copyNotificationAlertStartCounts.contains(inStartCount)) {
                if (new SecureRandom().nextInt(100) < getCopyNotificationAlertDisplayRate()) {
                    theShow = true;
                }
            } else
                theShow = AppSettings.DebugMode;
        }
        return theShow;
    }
}
