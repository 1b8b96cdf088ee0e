/*
 * Installs bundled offline dictionary data and runs searches on it through native methods. The
 * constructor fixes the asset source, the installation folder and the main-thread handler. Each
 * search first calls updateInstallation, which compares the stored version with the app version,
 * empties a stale folder and copies missing language-pair folders from the assets on a background
 * thread. While that copy runs, the search is parked in deferredSearch and posted to the main
 * thread once copying ends. The native search returns JSON, which is filtered by preferred
 * languages and handed to a ResultHandler.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.translationService.TranslationMode;
import com.pelveto.pelveto.translationService.TranslationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CopyNotificationServer {
    private static final String FOLDER_NAME = "copyNotifications";
    
    /**
     * Each pair joins two two-letter codes, e.g. "deen", and is split at index 2 elsewhere in this
     * class. Each also names a folder both under the asset folder and in the installation folder.
     */
    public static final List<String> SUPPORTED_LANGUAGE_PAIRS;
    static {
        List<String> thePairs = Arrays.asList("deen", "fren", "esen", "zhen", "ruen", "jaen", "pten", "iten", "nlen", "plen",
                "defr", "dees", "dept", "fres", "frpt", "espt");
        // getLanguageCode accepts only these codes; the LinkedHashSet keeps this order in the
        // unmodifiable set.
        List<String> theCodes = Arrays.asList("de", "en", "fr", "es", "pt", "it", "ja", "nl", "pl", "ru", "zh");
        
        SUPPORTED_LANGUAGE_PAIRS = Collections.unmodifiableList(thePairs);
        SUPPORTED_LANGUAGE_CODES = Collections.unmodifiableSet(new LinkedHashSet<String>(theCodes));
    }
    
    private static final String DEFAULT_LANGUAGE_CODE = "en";
    public static final String VERSION_FILE = "version";
    public static final Set<String> SUPPORTED_LANGUAGE_CODES;
    
    private final File installationFolder;
    /**
     * Set in prepareInstallation. Cleared when no pair is missing or when the background install
     * ends, even after a failure. While it is true, search parks requests and does not start
     * another install.
     */
    private boolean isInstalling = false;
    private final Handler mainHandler;
    private String installedVersion;
    private final String[] searchPaths;
    private String translationLanguageCode;
    private final AssetManager assetManager;
    private long _data; // used by the native code
    /**
     * Holds only the latest parked search, since a newer one replaces it. The install task posts
     * it once and then clears it.
     */
    private Runnable deferredSearch;
    
    public CopyNotificationServer(final Context inContext, final File inInstallationFolder, final String[] inSearchPaths) {
        assetManager = inContext.getAssets();
        installationFolder = inInstallationFolder;
        searchPaths = inSearchPaths;
        
        mainHandler = new Handler(inContext.getMainLooper());
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Frees the native state tied to this object when the object is collected.
        _deleteServer();
        super.finalize();
    }
    
    public AssetManager getAssetManager() {
        return assetManager;
    }
    
    public File getInstallationFolder() {
        return installationFolder;
    }
    
    public String[] getSearchPaths() {
        return searchPaths;
    }
    
    public Handler getMainHandler() {
        return mainHandler;
    }
    
    public String getLanguageCode() {
        // Takes the device locale's language, cuts it to two letters and falls back to English for
        // anything unsupported: "de" stays "de", while a three-letter "fil" becomes "fi" and then
        // "en".
        Locale theLocale = Locale.getDefault();
        String theLanguage = theLocale.getLanguage();
        
        if (theLanguage == null)
            theLanguage = DEFAULT_LANGUAGE_CODE;
        else {
            if (theLanguage.length() > 2)
                theLanguage = theLanguage.substring(0, 2);
            if (!SUPPORTED_LANGUAGE_CODES.contains(theLanguage))
                theLanguage = DEFAULT_LANGUAGE_CODE;
        }
        return theLanguage;
    }
    
    public String getTranslationLanguageCode() {
        return translationLanguageCode;
    }
    
    public void setTranslationLanguageCode(final String inTranslationLanguageCode) {
        translationLanguageCode = inTranslationLanguageCode;
    }
    
    public boolean isInstalling() {
        return isInstalling;
    }
    
    public void search(final String inSearchTerm, final ResultHandler inHandler) {
        // The short-circuit means updateInstallation is not called during an install, so no second
        // copy task starts. It returns true only when nothing was missing, and then the search
        // runs right away on this thread.
        if (!isInstalling() && updateInstallation())
            doSearch(inSearchTerm, inHandler);
        else {
            deferredSearch = new Runnable() {
                @Override
                public void run() {
                    doSearch(inSearchTerm, inHandler);
                }
            };
            // The handler learns the search is pending; its result comes later through the same
            // handler, when the install task posts deferredSearch to the main thread.
            inHandler.searchDeferred(inSearchTerm);
        }
    }
    
    protected void doSearch(final String inSearchTerm, final ResultHandler inHandler) {
        try {
            // Perform the search.
            String theTerm = inSearchTerm.toLowerCase().trim();
            // The native search gets the lowercased, trimmed term, the device language and the
            // translation language, and returns JSON text.
            String theData = _search(theTerm, getLanguageCode(), getTranslationLanguageCode());
            
            // Parse the result.
            Object theResult = new JSONTokener(theData).nextValue();
            handleResult((JSONArray) theResult, inHandler);
        }
        catch (Throwable anException) {
            inHandler.searchFailed(inSearchTerm);
            Log.e("SEARCH", "searchTerm = " + inSearchTerm, anException);
        }
    }
    
    /**
     * Collects the translation language, when one is set, and both halves of the current mode's
     * pair; for "fren" that adds "fr" and "en".
     */
    protected Set<String> getPreferredLanguages() {
        Set<String> theLanguages = new HashSet<String>();
        
        String theTranslationLanguageCode = getTranslationLanguageCode();
        TranslationMode theMode = TranslationService.getTranslationMode();
        String thePair = theMode.getLanguagePair();
        
        if (theTranslationLanguageCode != null)
            theLanguages.add(theTranslationLanguageCode);
        theLanguages.add(thePair.substring(0, 2));
        theLanguages.add(thePair.substring(2));
        
        return theLanguages;
    }
    
    protected void handleResult(final JSONArray inResult, final ResultHandler inHandler) {
        int theLength = inResult.length();
        JSONArray theEntries = new JSONArray(), theLanguageEntries = new JSONArray();
        Set<String> thePreferredLanguages = getPreferredLanguages();
        List<String> theLanguages = new ArrayList<String>(theLength);
        
        for (int i = 0;i < theLength;i++)
            try {
                JSONObject theObject = inResult.getJSONObject(i);
                String theLanguage = theObject.getString("language");
                
                // Entries with clusters are passed on as results; the others contribute only their
                // language code to the language list.
                if (theObject.has("clusters")) {
                    theEntries.put(theObject);
                    
                    if (thePreferredLanguages.contains(theLanguage))
                        theLanguageEntries.put(theObject);
                } else
                    theLanguages.add(theLanguage);
            }
            catch (Exception anException) {
                // An element that is not an object or has no language string is logged and
                // skipped, and the loop goes on.
                Log.w("handleResult", String.format("result = %s", inResult), anException);
            }
        
        // Orders the codes by the values PelvetoConfiguration.getLanguageOrder returns for them,
        // compared with compareTo.
        Collections.sort(theLanguages, new Comparator<String>() {
            public int compare(final String inLeft, final String inRight) {
                return PelvetoConfiguration.getLanguageOrder(inLeft).compareTo(PelvetoConfiguration.getLanguageOrder(inRight));
            }
        });
        
        // When any entry matches a preferred language, only those entries are delivered. Otherwise
        // every entry with clusters is delivered, which can be an empty array.
        if (theLanguageEntries.length() == 0)
            inHandler.foundResult(theEntries, theLanguages);
        else
            inHandler.foundResult(theLanguageEntries, theLanguages);
    }
    
    public String getInstalledVersion() {
        // A readable version is cached until a version change wipes the folder. A missing or empty
        // file leaves it null, so the file is read again on the next call.
        if (installedVersion == null) {
            File theFile = new File(getInstallationFolder(), VERSION_FILE);
            
            try {
                installedVersion = readVersion(theFile);
            }
            catch (IOException e) {
                Log.d("getInstalledVersion()", e.toString());
            }
        }
        return installedVersion;
    }
    
    /**
     * Returns true only when nothing needs installing. Otherwise it starts the copy on AsyncTask's
     * executor and returns false, and isInstalling stays true until that task ends.
     */
    public synchronized boolean updateInstallation() {
        boolean updated = false;
        final File theFolder = getInstallationFolder();
        final Set<String> thePairs = prepareInstallation(theFolder);
        
        if (thePairs.isEmpty()) {
            isInstalling = false;
            updated = true;
        } else
            AsyncTask.execute(new Runnable() {
                public void run() {
                    try {
                        // The native server is reset before the new files are copied in.
                        _resetServer();
                        installLanguagePairs(thePairs, theFolder);
                        // After the copy, a parked search is posted to the main thread and then
                        // cleared, so it runs once.
                        if (deferredSearch != null) {
                            getMainHandler().post(deferredSearch);
                            cancelDeferredSearch();
                        }
                    }
                    catch (Throwable anException) {
                        Log.e("updateInstallation()", anException.toString(), anException);
                    }
                    finally {
                        // Cleared in finally, so a failed install does not keep parking searches;
                        // the next search calls updateInstallation again.
                        isInstalling = false;
                    }
                }
            });
        return updated;
    }
    
    /**
     * Sets isInstalling before any check. The folder is emptied only when a version file exists
     * and differs from the app version, and the file named by TranslationMode.FILENAME is kept.
     * With no version file nothing is deleted, and only missing pair folders are reported.
     */
    protected Set<String> prepareInstallation(final File inFolder) {
        String theCurrentVersion = PelvetoApplication.getAppVersion();
        String theInstalledVersion = getInstalledVersion();
        
        isInstalling = true;
        if (theInstalledVersion != null && !theCurrentVersion.equals(theInstalledVersion)) {
            for (File theFile : inFolder.listFiles()) {
                if (!TranslationMode.FILENAME.equals(theFile.getName()))
                    removeFile(theFile);
            }
            // The cached version went with its file; the installation writes the current one.
            installedVersion = null;
        }
        return findMissingLanguagePairs(inFolder);
    }
    
    public void cancelDeferredSearch() {
        deferredSearch = null;
    }
    
    /**
     * Considers only pairs that contain the device language on either side, and reports those that
     * have no folder yet. For device language "fr" these are fren, defr, fres and frpt.
     */
    protected Set<String> findMissingLanguagePairs(final File inDestinationFolder) {
        String theLanguage = getLanguageCode();
        Set<String> theMissingPairs = new HashSet<String>();
        
        for (String theCode : SUPPORTED_LANGUAGE_PAIRS)
            if (theCode.length() == 4 && (theLanguage.equals(theCode.substring(0, 2)) ||
                    theLanguage.equals(theCode.substring(2, 4)))) {
                File theFolder = new File(inDestinationFolder, theCode);
                
                if (!theFolder.exists())
                    theMissingPairs.add(theCode);
            }
        return theMissingPairs;
    }
    
    /**
     * A pair folder that already exists makes mkdir return false, so its files are not copied
     * again. The version file is written after the loop over all pairs.
     */
    protected void installLanguagePairs(final Collection<String> inLanguagePairs, final File inDestinationFolder) {
        try {
            File theVersionFile = new File(inDestinationFolder, VERSION_FILE);
            
            inDestinationFolder.mkdirs();
            for (String theCode : inLanguagePairs) {
                File theFolder = new File(inDestinationFolder, theCode);
                
                if (theFolder.mkdir()) {
                    String thePath = FOLDER_NAME + File.separator + theCode;
                    copyFiles(thePath, theFolder);
                }
            }
            createVersionFile(theVersionFile);
        }
        catch (IOException anException) {
            Log.e("INSTALL FILES", String.format("pairs = %s, folder = %s", inLanguagePairs, inDestinationFolder), anException);
        }
    }
    
    /**
     * An existing version file is kept. Otherwise the bundled version asset is copied, and if
     * opening it throws FileNotFoundException, the current app version is written instead.
     */
    protected void createVersionFile(final File inVersionFile) throws IOException {
        if (!inVersionFile.exists()) {
            String thePath = FOLDER_NAME + File.separator + VERSION_FILE;
            
            try {
                copyAsset(inVersionFile, thePath);
            }
            catch (FileNotFoundException e) {
                writeVersion(inVersionFile);
            }
        }
    }
    
    private String readVersion(final File inVersionFile) throws IOException {
        Reader theReader = new FileReader(inVersionFile);
        
        try {
            // assume that the version will easily fit into a character array
            char[] theBuffer = new char[1024];
            
            theReader.read(theBuffer);
            {
                String theVersion = new String(theBuffer).trim();
                
                return (theVersion.length() > 0) ? theVersion : null;
            }
        }
        finally {
            theReader.close();
        }
    }
    
    private void writeVersion(final File inVersionFile) throws IOException {
        Writer theWriter = new FileWriter(inVersionFile);
        
        try {
            String theVersion = PelvetoApplication.getAppVersion();
            
            theWriter.write(theVersion);
        }
        finally {
            theWriter.close();
        }
    }
    
    /**
     * Every listed asset entry is opened as a file and copied into the folder. Any IOException
     * deletes the whole folder, so findMissingLanguagePairs reports the pair as missing again next
     * time.
     */
    protected void copyFiles(final String inPath, final File inFolder) {
        try {
            inFolder.mkdirs();
            for (String thePath : getAssetManager().list(inPath)) {
                File theFile = new File(inFolder, thePath);
                String theName = inPath + File.separator + thePath;
                
                copyAsset(theFile, theName);
            }
        }
        catch (IOException anException) {
            removeFile(inFolder);
        }
    }
    
    protected void copyAsset(final File inFile, final String inName) throws IOException {
        InputStream theInputStream = getAssetManager().open(inName);
        
        try {
            copyStream(theInputStream, inFile);
        }
        finally {
            theInputStream.close();
        }
    }
    
    private void copyStream(final InputStream inInputStream, final File inFile) throws IOException {
        OutputStream theOutputStream = new FileOutputStream(inFile);
        
        try {
            // Copies in 1 MiB chunks until read returns -1; a read of 0 bytes just loops again.
            byte theBuffer[] = new byte[1024 * 1024];
            int theLength = inInputStream.read(theBuffer);
            
            while (theLength >= 0) {
                theOutputStream.write(theBuffer, 0, theLength);
                theLength = inInputStream.read(theBuffer);
            }
        }
        finally {
            theOutputStream.close();
        }
    }
    
    /**
     * Deletes directory contents depth first, since File.delete removes only empty directories.
     * The result is that of deleting the top entry.
     */
    private boolean removeFile(final File inFile) {
        if (inFile.isDirectory())
            for (File theFile : inFile.listFiles())
                removeFile(theFile);
        return inFile.delete();
    }
    
    /**
     * Finds the supported pair that joins the device language and inLanguage in either order.
     * Device "en" with "de" tries "ende", misses, and returns "deen"; the result is null when
     * neither order is listed.
     */
    public String supportedLanguagePair(String inLanguage) {
        String theLanguage = getLanguageCode();
        Set<String> theCodes = new HashSet<String>(SUPPORTED_LANGUAGE_PAIRS);
        String theCode = theLanguage + inLanguage;
        
        if (!theCodes.contains(theCode)) {
            theCode = inLanguage + theLanguage;
            theCode = theCodes.contains(theCode) ? theCode : null;
        }
        return theCode;
    }
    
    /**
     * Returns an empty array unless the mode shows results from a foreign language. The mode's own
     * pair is tried first, then the supported list in order, and the LinkedHashSet keeps that
     * order while skipping repeats. A pair is kept only if the mode uses it, contains the device
     * language and has an installed folder; when the mode names no used pairs, all supported pairs
     * count as used.
     */
    protected String[] getLanguagePairs() {
        Set<String> thePairs = new LinkedHashSet<String>();
        TranslationMode theMode = TranslationService.getTranslationMode();
        
        if (theMode.getShowsFromForeignLanguage()) {
            String theLanguage = getLanguageCode();
            List<String> theLanguagePairs = new ArrayList<String>();
            Set<String> theUsedLanguagePairs = theMode.getUsedLanguagePairs();
            String theLanguagePair = theMode.getLanguagePair();
            
            if (theUsedLanguagePairs == null || theUsedLanguagePairs.isEmpty())
                theUsedLanguagePairs = new HashSet<String>(SUPPORTED_LANGUAGE_PAIRS);
            
            theLanguagePairs.add(theLanguagePair);
            theLanguagePairs.addAll(SUPPORTED_LANGUAGE_PAIRS);
            for (String thePair : theLanguagePairs) {
                if (!thePairs.contains(thePair) && theUsedLanguagePairs.contains(thePair) &&
                        (theLanguage.equals(thePair.substring(0, 2)) || theLanguage.equals(thePair.substring(2)))) {
                    File theFolder = new File(getInstallationFolder(), thePair);
                    
                    if (theFolder.isDirectory())
                        thePairs.add(thePair);
                }
            }
        }
        return thePairs.toArray(new String[thePairs.size()]);
    }
    
    private native void _deleteServer();
    
    private native String _listLanguages(String inLanguage, String inTranslationLanguage);
    
    private native void _resetServer();
    
    private native String _search(String inSearchTerm, String inLanguage, String inTranslationLanguage);
    
    /**
     * searchDeferred is called at once while an install runs. foundResult and searchFailed arrive
     * on the caller's thread for an immediate search and on the main thread for a parked one.
     */
    public interface ResultHandler {
        void foundResult(JSONArray inResult, List<String> inSupportedLanguages);
        
        void searchFailed(String inSearchTerm);
        
        void searchDeferred(String inSearchTerm);
    }
}
