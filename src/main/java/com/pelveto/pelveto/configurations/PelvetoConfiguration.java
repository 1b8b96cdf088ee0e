/*
 * Loads the app-wide language configuration from a bundled JSON asset into public static fields
 * and offers lookups over them. loadConfiguration must run before the other methods and before
 * DictionaryConfiguration.setConfiguration, since they read the maps and lists it builds.
 * LanguagePair wraps a four-letter pair code with a quality and sorts by quality, then device
 * language, then title or configured order; the language chooser and findBestLanguagePairForLocale
 * both sort copies of languagePairsLocalizedFlatList this way. The other helpers turn codes into
 * localized names, server hosts and dictionary codes with their languages in configured order.
 */
package com.pelveto.pelveto.configurations;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.tools.FileSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvetoConfiguration {
    public static String fallbackLocale = null;
    /**
     * Maps each first language of a pair to its second languages, both lowercased; pairs "deen"
     * and "defr" give de → [en, fr].
     */
    public static Map<String, ArrayList<String>> languagePairs = null;

    private static String locale;
    /**
     * Pair codes exactly as listed in "languagePairs", in file order; this order decides
     * DictionaryConfiguration's key order.
     */
    public static List<String> languagePairsFlat = null;
    /**
     * Language code to its index in "orderedLanguages"; [en, de] gives en → 0 and de → 1.
     */
    public static Map<String, Integer> orderedLanguages = null;
    public static Map<String, String> languages = null;
    /**
     * Lowercased URL part to its value, read from "validURLParts".
     */
    public static Map<String, String> languagesReverse = null;
    public static Map<String, LanguageConfiguration> languageConfigurations = null;

    public static List<LanguagePair> languagePairsLocalizedFlatList = null;
    /**
     * Quality per pair code from "defaultExtentQualities"; a pair with no entry in either order
     * gets quality 0.
     */
    public static Map<String, Integer> defaultExtentQualities = null;

    /**
     * A pair code split into two lowercased language codes with a quality; readable titles are
     * computed lazily for the current default locale.
     */
    public static class LanguagePair implements Comparable<LanguagePair> {
        private final String code;
        private final String[] languageCodes;
        private String[] languageTitles = null;
        private final int quality;
        private Locale localizationLocale;

        public LanguagePair(String inDictionary, int inQuality) {
            code = inDictionary;
            languageCodes = splitLanguagePairLocales(code);
            quality = inQuality;
        }

        /**
         * Higher quality sorts first: for qualities 2 and 1 the result is 1 - 2 = -1, so the
         * quality-2 pair comes first. On a tie, the first position whose codes differ decides: the
         * code equal to the device language goes first; otherwise titles compare alphabetically if
         * this pair has quality 0, else orderedLanguages indexes do, unlisted codes last. With
         * device language de, "deen" sorts before "fren". Both pairs need four-letter codes.
         */
        @Override
        public int compareTo(LanguagePair inPair) {
            int theResult = inPair.getQuality() - getQuality();
            // Same popularity, compare locales
            if (theResult == 0) {
                String theLanguageCode = Locale.getDefault().getLanguage();
                for (int i = 0; i< 2; i++) {
                    String theLeftCode = languageCodes[i];
                    String theRightCode = inPair.languageCodes[i];
                    if (!theLeftCode.equals(theRightCode)) {
                        // Compare by name starting with the current language locale
                        if (theLeftCode.equals(theLanguageCode))
                            theResult = -1;
                        else if (theRightCode.equals(theLanguageCode))
                            theResult = 1;
                        else {
                            // If we don't have any extent files available
                            // for this pair sort by language name
                            // otherwise sort by predefined order
                            if (getQuality() == 0) {
                                theResult = getLanguageTitles()[i].compareTo(inPair.getLanguageTitles()[i]);
                            } else {
                                theResult = getLanguageOrder(theLeftCode).compareTo(getLanguageOrder(theRightCode));
                            }
                        }

                        // If we found a relation, break the loop and return
                        if (theResult != 0)
                            break;
                    }
                }
            }
            return theResult;
        }

        public String getCode() {
            return code;
        }

        private String[] getLanguageTitles() {
            Locale theLocale = Locale.getDefault();

            // Recomputed when the default locale differs from the one cached, so titles follow a
            // runtime language switch.
            if ((languageTitles == null) || !theLocale.equals(localizationLocale)) {
                languageTitles = new String[] {
                        getLocalizedReadableName(languageCodes[0], true),
                        getLocalizedReadableName(languageCodes[1], false) };
                localizationLocale = theLocale;
            }

            return languageTitles;
        }

        public String getLanguageTitle1() {
            return getLanguageTitles()[0];
        }

        public String getLanguageTitle2() {
            return getLanguageTitles()[1];
        }

        public String getLanguage1() {
            return languageCodes[0];
        }

        public String getLanguage2() {
            return languageCodes[1];
        }

        public int getQuality() {
            return quality;
        }

        public Locale getLocalizationLocale() {
            return localizationLocale;
        }

        @Override
        public String toString() {
            return String.format("%s:%d", getCode(), getQuality());
        }
    }

    /**
     * Rebuilds each collection from scratch. Only IOException and JSONException are caught: fields
     * assigned before the failing step keep their new values, later ones their old.
     */
    public static void loadConfiguration() {
        Context context = PelvetoApplication.getAppContext();
        try {
            InputStream theInputStream = context.getAssets().open(context.getString(R.string.filename_pelveto_conf));
            String json = FileSystem.readFile(theInputStream);

            JSONObject config = new JSONObject(json);

            // Required, so a missing "fallbackLocale" ends loading before any collection is
            // replaced.
            fallbackLocale = config.getString("fallbackLocale").toLowerCase();
            languagePairs = new HashMap<>();
            languagePairsLocalizedFlatList = new ArrayList<>();
            languagePairsFlat = new ArrayList<>();
            defaultExtentQualities = new HashMap<>();

            JSONObject qualities = config.optJSONObject("defaultExtentQualities");
            if (qualities!=null) {
                Iterator<String> keyIterator = qualities.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Integer value = qualities.getInt(key);
                    defaultExtentQualities.put(key, value);
                }
            }


            JSONArray arrayLanguagePairs = config.getJSONArray("languagePairs");
            for(int i=0; i<arrayLanguagePairs.length(); i++) {
                String pair = arrayLanguagePairs.getString(i);
                // The first two characters are the first language and the next two the second,
                // lowercased; the pair string itself is stored unchanged.
                String lng1 = pair.substring(0, 2).toLowerCase();
                String lng2 = pair.substring(2, 4).toLowerCase();
                // Quality is looked up under the pair, then under its reverse: "deen" with only
                // "ende": 2 configured gets quality 2.
                Integer theQuality = defaultExtentQualities.get(pair);
                if (theQuality == null)
                    theQuality = defaultExtentQualities.get(lng2 + lng1);

                languagePairsFlat.add(pair);

                if (!languagePairs.containsKey(lng1))
                    languagePairs.put(lng1, new ArrayList<String>());

                if (languagePairs.containsKey(lng1))
                    languagePairs.get(lng1).add(lng2);

                languagePairsLocalizedFlatList.add(new LanguagePair(pair, (theQuality == null) ? 0 : theQuality));
            }

            languages = null;
            languagesReverse = new HashMap<>();
            languageConfigurations = new HashMap<>();
            JSONObject lngJson = config.optJSONObject("languages");
            if (lngJson != null) {
                Iterator<String> keyIterator = lngJson.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    JSONObject lcJson = lngJson.optJSONObject(key);
                    if (lcJson!=null) {
                        LanguageConfiguration lc = new LanguageConfiguration(lcJson);
                        languageConfigurations.put(key.toLowerCase(), lc);
                        if (key.equalsIgnoreCase(locale))
                            languages = lc.getURLParts();
                    }
                }
            }
            // Without a matching language entry, the URL parts of the "en" configuration are used.
            if (languages == null)
                languages = getLanguageConfiguration("en").getURLParts();

            JSONObject urlParts = config.optJSONObject("validURLParts");
            if (urlParts != null) {
                Iterator<String> keyIterator = urlParts.keys();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    String value = urlParts.getString(key);
                    languagesReverse.put(key.toLowerCase(), value);
                }
            }


            orderedLanguages = new HashMap<>();
            // Required array; each language's rank is its array index.
            JSONArray olJson = config.getJSONArray("orderedLanguages");
            for(int i=0; i<olJson.length(); i++) {
                orderedLanguages.put(olJson.getString(i).toLowerCase(), i);
            }

        } catch (IOException | JSONException anException) {
            PelvetoApplication.printStackTrace(anException);
        }
    }

    /**
     * Looks up the string resource "language_" plus the lowercased code, in the package holding
     * R.string.language_en. A four-letter code yields both names joined by " ⇆ ", other lengths an
     * empty name. When the device language is "pl", "o" is appended for the left side and "i"
     * otherwise. Any failure, such as a missing resource, is logged and gives an empty string.
     */
    public static String getLocalizedReadableName(String inLanguageCode, boolean inIsLeft) {
        String theName;
        try {
            Resources theResources = PelvetoApplication.getAppContext().getResources();
            theName = "";
            if (inLanguageCode.length() == 2) {
                theName = theResources.getString(theResources.getIdentifier("language_" + inLanguageCode.toLowerCase(), "string", theResources.getResourcePackageName(R.string.language_en)));
            }
            if (inLanguageCode.length() == 4) {
                String lng1 = inLanguageCode.substring(0, 2).toLowerCase();
                String lng2 = inLanguageCode.substring(2, 4).toLowerCase();
                String language1 = theResources.getString(theResources.getIdentifier("language_" + lng1, "string", theResources.getResourcePackageName(R.string.language_en)));
                String language2 = theResources.getString(theResources.getIdentifier("language_" + lng2, "string", theResources.getResourcePackageName(R.string.language_en)));
                theName = language1 + " ⇆ " + language2;
            }
            if ("pl".equals(Locale.getDefault().getLanguage())) {
                theName += inIsLeft ? "o" : "i";
            }
        } catch (Throwable e) {
            PelvetoApplication.printStackTrace(e);
            theName = "";
        }
        return theName;
    }

    /**
     * For a pair code each name gets its own side's form, left then right, whereas the
     * two-argument call on the same code appends one suffix to the joined text.
     */
    public static String getLocalizedReadableName(String inLanguageCode) {
        String theName;

        if (inLanguageCode.length() == 4) {
            LanguagePair lp = new LanguagePair(inLanguageCode, 0);
            String DividerString = " ⇆ ";
            String[] theTitles = lp.getLanguageTitles();
            theName = theTitles[0] + DividerString + theTitles[1];
        } else {
            theName = getLocalizedReadableName(inLanguageCode, false);
        }

        return theName;
    }

    /**
     * Shrinks the ⇆ divider to 85% of the text size. Expects a four-letter pair code, since the
     * span is placed on the divider that only those names contain.
     */
    public static Spannable getLocalizedReadableNameSpan(String languageCode) {
        String DividerChar = "⇆";
        float DividerCharTargetSize = 0.85f;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        String rawText = getLocalizedReadableName(languageCode);
        builder.append(rawText);
        int start = rawText.indexOf(DividerChar);
        int end = start + DividerChar.length();

        builder.setSpan(new RelativeSizeSpan(DividerCharTargetSize), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * "DeEn" gives [de, en], "DE" gives [de], and any other length an empty array.
     */
    public static String[] splitLanguagePairLocales(String inCode) {
        String theCode = inCode.toLowerCase();

        return (theCode.length() == 4) ? new String[] { theCode.substring(0, 2), theCode.substring(2, 4) } :
                (theCode.length() == 2) ? new String[] { theCode } : new String[0];
    }

    /**
     * Sorts a copy of the pairs and returns the first one containing the locale's language, or the
     * top-ranked pair if none does. With no pairs, get(0) throws, a report is sent and null is
     * returned.
     */
    public static LanguagePair findBestLanguagePairForLocale(Locale inLocale) {
        LanguagePair theResult = null;
        List<LanguagePair> theList = new ArrayList<>(languagePairsLocalizedFlatList);
        try {
            String theLanguage = inLocale.getLanguage();

            Collections.sort(theList);
            for (LanguagePair pair: theList) {
                if (theLanguage.equals(pair.getLanguage1()) || theLanguage.equals(pair.getLanguage2())) {
                    theResult = pair;
                    break;
                }
            }
            if (theResult == null)
                theResult = theList.get(0);
        } catch (Exception e) {
            ErrorReporting.getInstance().sendCustomReport(
                    "Can't find best language pair",
                    "getDefaultLanguagePair",
                    String.format("languagePairs: %s",theList));
        }
        return theResult;
    }

    /**
     * Partitions 0 to 2 hold pairs by quality, quality 2 in partition 0 and quality 0 in partition
     * 2, so only qualities 0 to 2 have a partition; partition 3 takes pairs with a valid offline
     * registration whatever their quality. Each partition keeps the sorted order.
     */
    public static HashMap<Integer, ArrayList<LanguagePair>> getGroupedAndOrderedForLanguageChooser() {
        HashMap<Integer, ArrayList<LanguagePair>> result = new HashMap<>();
        List<LanguagePair> theList = new ArrayList<>(languagePairsLocalizedFlatList);
        Collections.sort(theList);

        // Create a partition for every priority
        result.put(0, new ArrayList<LanguagePair>());
        result.put(1, new ArrayList<LanguagePair>());
        result.put(2, new ArrayList<LanguagePair>());
        result.put(3, new ArrayList<LanguagePair>());

        for (LanguagePair thePair : theList) {

            // Put downloaded language pairs into special category
            if (OfflineDictionaryManager.getInstance().hasValidRegistration(thePair.getCode(), true)) {
                result.get(3).add(thePair);
            // Use positive quality values as partition index
            } else {
                result.get(2 - thePair.getQuality()).add(thePair);
            }
        }
        return result;
    }

    /**
     * Unlisted codes get Integer.MAX_VALUE, so they sort after every listed one.
     */
    public static Integer getLanguageOrder(String inLanguageCode) {
        Integer theOrder = orderedLanguages.get(inLanguageCode);
        return (theOrder == null) ? Integer.MAX_VALUE : theOrder;
    }

    /**
     * A later language's configured server replaces an earlier one. Reaching the device language
     * ends the search with whatever has been found so far; if nothing was, the default server.
     */
    public static String getServer(String localeOrDict, boolean canonical) {
        // Example: for "fren" with device language fr, the loop takes fr's server if configured
        // and stops without reading en; with device language de it reads both, and en's server
        // wins if configured.
        String result = null;
        String[] locales = PelvetoConfiguration.splitLanguagePairLocales(localeOrDict);
        for (String locale : locales) {
            if (languageConfigurations.containsKey(locale)) {
                if (canonical) {
                    result = languageConfigurations.get(locale).getCanonicalServer();
                } else {
                    result = languageConfigurations.get(locale).getServer();
                }
            }
            if (locale.equalsIgnoreCase(Locale.getDefault().getLanguage()) ) {
                break;
            }
        }
        if (result == null) {
            result = canonical ? "www.pelveto.com" : "android.pelveto.com";
        }
        return result;
    }

    /**
     * Lowercases the locale first; returns null when it has no configuration.
     */
    public static LanguageConfiguration getLanguageConfiguration(String locale) {
        locale = locale.toLowerCase();
        return languageConfigurations.containsKey(locale) ? languageConfigurations.get(locale) : null;
    }

    /**
     * Returns an empty string for an unknown URL language.
     */
    public static String urlLanguageToLocale(String language) {
        language = language.toLowerCase();
        return languagesReverse.containsKey(language) ? languagesReverse.get(language) : "";
    }

    /**
     * Trims and lowercases, returns null unless four characters remain, then orders the two
     * languages as configured. " ENDE " with only "deen" configured becomes "deen". A code
     * configured in neither order, or an exception from the lookup, leaves the lowercased input.
     */
    public static String unorderedDictionaryToOrderedValidDictionary(String dictionary) {
        dictionary = dictionary.trim().toLowerCase();
        if (dictionary.length() != 4) {
            dictionary = null;
        } else {
            String langs[] = splitLanguagePairLocales(dictionary);
            try {
                dictionary = localePairToDictionary(langs[0], langs[1]);
            } catch (Exception e) { }
        }
        return dictionary;
    }

    /**
     * Prefers locale1 + locale2 when that pair is configured, then the reverse, and otherwise
     * falls back to locale1 + locale2.
     */
    public static String localePairToDictionary(String locale1, String locale2) {
        return (languagePairs.containsKey(locale1) && languagePairs.get(locale1).contains(locale2)) ?
                locale1 + locale2 : (languagePairs.containsKey(locale2) && languagePairs.get(locale2).contains(locale1)) ?
                locale2 + locale1 : locale1 + locale2;
    }
}
