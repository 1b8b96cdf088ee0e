/*
 * Keeps the on-device registry of installed offline dictionary packages (language pairs, single
 * languages and file sets) and stores it as a JSON array in an internal state file.
 * updateConfiguration is the central cycle. It reloads the three maps from that file, validates
 * each language folder and then each pair folder, reports and flags broken ones, writes the file
 * back, restarts the dictionary server thread when the connection mode allows, and notifies
 * observers. installFromUri checks a downloaded archive's hash, unzips it into a temporary folder,
 * moves it to the storage root chosen by the path methods and registers it through
 * saveRegistration, which leads back into updateConfiguration. syncRegister guards the maps and
 * the completed-pair set, while syncFilesystem keeps installs and moveDataRoot from overlapping.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.FileInformation;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.tools.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDictionaryManager
{
    public static final String TAG = "ODM";
    /**
     * Eager singleton: it is built when the class is initialised, so the constructor's call to
     * PelvetoApplication.getAppContext happens at that moment, and getInstance returns this one
     * object every time.
     */
    private static final OfflineDictionaryManager instance = new OfflineDictionaryManager();
    /**
     * Codes whose index files carry the _utf8 names in checkRequiredFilesForRegistration. The set
     * holds two-letter language codes and the four-letter pair codes that end in "en"; "en" itself
     * is not in it.
     */
    public static final Set<String> UTF8_CODES = new HashSet<>(Arrays.asList("it", "ja", "nl", "pl", "ru", "zh",
                                                                             "iten", "jaen", "nlen", "plen", "ruen", "zhen"));

    /**
     * JSON key of the registration array in the state file; loadConfigurationFile reads it, and
     * saveRegistrations and initOnFirstStart write it.
     */
    private static final String key_json_array = "offlineState";

    // map for all registered _dictionaries_
    private final Map<String, OfflineDictionaryRegistration> registeredDictionaries = new HashMap<String, OfflineDictionaryRegistration>();

    // map for all registered _languages_
    private final Map<String, OfflineDictionaryRegistration> registeredLanguages = new HashMap<String, OfflineDictionaryRegistration>();

    /**
     * File sets keyed by code. hasValidRegistration and hasPartsOfRegistration pick a map by code
     * length (2 means languages, 4 means dictionaries, anything else means file sets), while
     * registerJSONObject and saveRegistration pick by the registration's isFileset and isLanguage
     * flags instead.
     */
    private final Map<String, OfflineDictionaryRegistration> registeredFileSets = new HashMap<String, OfflineDictionaryRegistration>();

    /**
     * Pair codes whose own checks passed and whose two languages are registered, have existing
     * folders and are not flagged unavailable. loadConfigurationFile clears it and
     * checkLanguagesForRegistration refills it during updateConfiguration, so it reflects the last
     * check run.
     */
    private final Set<String> completedAvailableDictionaries = new HashSet<>();
    /**
     * java.util.Observable only delivers a notification after setChanged, so this override marks
     * the change before every call; updateConfiguration passes its origin string as the data.
     */
    private final Observable observableForConfigurationUpdates = new Observable() {
        @Override
        public void notifyObservers(Object inData) {
            setChanged();
            super.notifyObservers(inData);
        }
    };

    /**
     * Guards the three maps and completedAvailableDictionaries. Java monitors are reentrant, so
     * the nested paths saveRegistration, saveRegistrations, updateConfiguration and
     * hasValidRegistration can take this lock again on the same thread without blocking.
     */
    private final Object syncRegister = new Object();
    /**
     * Serialises installFromUri and moveDataRoot. installFromUri takes syncRegister later through
     * saveRegistration, so the order there is this lock first, then syncRegister.
     */
    private final Object syncFilesystem = new Object();

    /**
     * Vector methods are individually synchronised, so other threads may query it while an install
     * runs. installFromUri adds the name on entry and removes it in its finally block; List.remove
     * drops only the first matching entry.
     */
    private List<String> runningInstallations = new Vector<>();

    private Context context;
    private FileSystem fileSystem;

    public static OfflineDictionaryManager getInstance() {
        return instance;
    }

    /**
     * Context and FileSystem are set once here; every path method below resolves through this
     * FileSystem instance.
     */
    private OfflineDictionaryManager() {
        context = PelvetoApplication.getAppContext();
        fileSystem = new FileSystem(context);
    }

    public Observable getObservableForConfigurationUpdates() {
        return observableForConfigurationUpdates;
    }

    /**
     * True between the start of installFromUri for this name and its finally block.
     */
    public boolean hasRunningInstallations(String dictname) {
        return runningInstallations.contains(dictname);
    }

    public boolean hasRunningInstallations() {
        return runningInstallations.size() > 0;
    }

    /**
     * SD card variant of the offline folder; getDictionaryPath treats a null result as no SD card
     * and falls back to the default path.
     */
    private File getSDCardDictionaryPath(String inAppend, boolean inCreate) {
        String theAppend = normalizeAppend(inAppend);
        return fileSystem.getSDCardPath(context.getString(R.string.directory_offline_dicts) + theAppend, inCreate);
    }

    /**
     * Resolves the default offline folder. The internal path is computed first (creating it when
     * inCreate is set) and kept unless the primary external storage is built-in and writable, in
     * which case the external path replaces it. Any exception while probing external storage
     * leaves the internal result in place.
     */
    public File getDefaultDictionaryPath(String inAppend, boolean inCreate)
    {
        String theAppend = context.getString(R.string.directory_offline_dicts) + normalizeAppend(inAppend);
        File theResult = this.fileSystem.getInternalPath(theAppend, inCreate);

        try {
            File theFile = this.fileSystem.getExternalPath(null, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // From API 21 the framework answers per path whether storage is removable or
                // emulated; built-in shared storage reports non-removable and emulated.
                if (!Environment.isExternalStorageRemovable(theFile) && Environment.isExternalStorageEmulated(theFile)) {
                    if (theFile.canWrite())
                        theResult = this.fileSystem.getExternalPath(theAppend, inCreate);
                }
            }
            // assume that if the result is emulated then it's an available sdcard.
            else if (theFile.getAbsolutePath().contains("emulat"))
            {
                if (theFile.canWrite())
                    theResult = this.fileSystem.getExternalPath(theAppend, inCreate);
            }
        }
        catch (Exception anException) {
            PelvetoApplication.printStackTrace(anException);
        }

        return theResult;
    }

    /**
     * Example: with SD storage enabled and a card present, getDictionaryPath("deen", true) yields
     * the card's offline folder plus "/deen"; if the SD lookup returns null, the same append is
     * resolved by getDefaultDictionaryPath.
     */
    public File getDictionaryPath(String inAppend, boolean inCreate)
    {
        File theResult = null;

        if (AppSettings.getUseSDCardStorage())
            theResult = getSDCardDictionaryPath(inAppend, inCreate);

        if (theResult == null)
            theResult = getDefaultDictionaryPath(inAppend, inCreate);

        return theResult;
    }

    @NonNull
    private String normalizeAppend(String inAppend) {
        String theAppend = inAppend;
        // force slash if not existing
        if (theAppend == null)
            theAppend = "";
        else if (!theAppend.startsWith(File.separator))
            theAppend = File.separator + theAppend;
        return theAppend;
    }

    /**
     * Temporary unzip location for installFromUri. Without an SD card it is placed beside the
     * default offline folder (its parent plus the temp directory name), so the later renameTo in
     * installFromUri moves the unpacked folder within the same storage.
     */
    public File getTemporaryDictionaryPath(String inAppend, boolean inCreate)
    {
        String theAppend = normalizeAppend(inAppend);

        File theResult = null;

        // use sdcard if existing
        if (AppSettings.getUseSDCardStorage()) {
            theResult = this.fileSystem.getSDCardPath(context.getString(R.string.directory_offline_dicts_temp) + theAppend, inCreate);
        }

        // in case there is no sdcard, fallback to the default location
        if (theResult == null) {
            // Null append, so this is the offline root itself; only its parent is used below.
            File theDefaultDirectory = getDefaultDictionaryPath(null, false);
            if (theDefaultDirectory == null) {
                theResult = this.fileSystem.getExternalPath(context.getString(R.string.directory_offline_dicts_temp) + theAppend, inCreate);
            }
            else {
                File theTemporaryRoot = new File(theDefaultDirectory.getParent(), context.getString(R.string.directory_offline_dicts_temp));
                // Java's File(File, String) joins a child that starts with a separator under the
                // parent, so "/deen" yields <parent>/<temp>/deen.
                theResult = new File(theTemporaryRoot, theAppend);
                if (!theResult.exists() && inCreate) {
                    theResult.mkdirs();
                }
            }
            // Reaching this branch means no SD path was returned, so the setting is switched off
            // and later getDictionaryPath calls go straight to the default location.
            AppSettings.setUseSDCardStorage(false);
        }

        return theResult;
    }

    /**
     * Sums what a download of the pair would still fetch: the pair package, each of its two
     * languages and each file set listed for the pair, skipping any code that already has a valid
     * registration. Example: "deen" pair 50 MB, "de" installed, "en" 30 MB missing, no file sets:
     * 80 MB.
     */
    public long getDownloadSizeForLanguagePair(String inLanguagePair) {
        String[] theLanguages = PelvetoConfiguration.splitLanguagePairLocales(inLanguagePair);
        FileInformation theInformation = DictionaryConfiguration.getDictionaryInformation(inLanguagePair);
        long theResult = theInformation.getSize();

        for (String theLanguage : theLanguages) {
            if (hasValidRegistration(theLanguage, true)) {
                continue;
            }
            theResult += DictionaryConfiguration.getLanguageInformation(theLanguage).getSize();
        }

        for (FileInformation theFileset : theInformation.getFileSets()) {
            if (hasValidRegistration(theFileset.getCode(), true)) {
                continue;
            }
            theResult += theFileset.getSize();
        }

        return theResult;
    }

    /**
     * Compares the needed bytes with free space per storage type. Example for 100 MB with a
     * download directory and 500 MB external free: external needs 100 MB and internal a fixed 10
     * MB; without SD storage both double to 200 MB and 20 MB for archive plus unpacked files; with
     * SD storage the card needs 100 MB and the others stay undoubled. Internal space must strictly
     * exceed its need, the other two only match it.
     */
    public boolean isEnoughSpaceForLanguagePair(String inLanguagePair) {
        long theNeededDownloadSpace = getDownloadSizeForLanguagePair(inLanguagePair);
        long theNeededInternalSpace = theNeededDownloadSpace;
        long theNeededExternalSpace = 0;
        long theNeededSDCardSpace = 0;

        // read available amount of storage space by type
        long theInternalFreeSpace = fileSystem.getAvailableInternalMemory();
        long theExternalFreeSpace = fileSystem.getAvailableExternalMemory();
        long theFreeSDCardSpace = fileSystem.getAvailableSDCardMemory();

        // Separate FileSystem instance, used only to ask for the download directory.
        FileSystem theFileSystem = new FileSystem(context);

        // if we are storing on external memory, only a fixed amount is needed on the internal memory
        if (theFileSystem.getDownloadDirectory() != null && theNeededDownloadSpace < theExternalFreeSpace) {
            theNeededExternalSpace = theNeededInternalSpace;
            theNeededInternalSpace = Math.round(10 * FileInformation.MB);
        }

        // choose target memory
        if (AppSettings.getUseSDCardStorage()) {
            theNeededSDCardSpace = theNeededDownloadSpace;
        } else {
            // calculate with doubled size for download + decompress
            theNeededInternalSpace = theNeededInternalSpace * 2;
            theNeededExternalSpace = theNeededExternalSpace * 2;
        }

        // now compare with the available memory
        return (theInternalFreeSpace > theNeededInternalSpace) && (theFreeSDCardSpace >= theNeededSDCardSpace) && (theExternalFreeSpace >= theNeededExternalSpace);
    }

    /**
     * Lower-cases the code and dispatches by length. With inHideUnavailables set, the
     * registration's folder must exist and it must not be flagged unavailable; a pair additionally
     * needs both languages registered, checked by key only. Without it, key presence alone counts.
     * Example: "DEEN" checks "deen" in dictionaries plus "de" and "en" in languages. A null code
     * throws NullPointerException at toLowerCase.
     */
    public boolean hasValidRegistration(String inCode, boolean inHideUnavailables)
    {
        synchronized (this.syncRegister)
        {
            boolean theResult = false;
            String theCode = inCode.toLowerCase();

            // check language
            if (theCode.length() == 2)
            {
                theResult = inHideUnavailables ? checkExisting(theCode, this.registeredLanguages) : checkContaining(theCode, this.registeredLanguages);
            }
            else
            {
                // check dictionary
                if (theCode.length() == 4)
                {
                    // dictionary is only available when the languages are ok
                    if (inHideUnavailables)
                    {
                        theResult = checkExisting(theCode, this.registeredDictionaries)
                                && checkContaining(theCode.substring(0, 2), this.registeredLanguages)
                                && checkContaining(theCode.substring(2, 4), this.registeredLanguages);
                    }
                    else {
                        theResult = checkContaining(theCode, this.registeredDictionaries);
                    }
                }
                else {
                    theResult = inHideUnavailables ? checkExisting(theCode, this.registeredFileSets) : checkContaining(theCode, this.registeredFileSets);
                }
            }

            return theResult;
        }
    }

    /**
     * Key presence only, no look at the disk or the unavailable flag.
     */
    private boolean checkContaining(String inLanguagePair, Map<String, OfflineDictionaryRegistration> inRegistry) {
        return inRegistry.containsKey(inLanguagePair.toLowerCase());
    }

    /**
     * True when the code is registered, its folder exists and checkRegistration has not flagged it
     * unavailable.
     */
    private boolean checkExisting(String inLanguagePair, Map<String, OfflineDictionaryRegistration> inRegistry) {
        boolean theResult = false;
        String theLanguagePair = inLanguagePair.toLowerCase();
        if (inRegistry.containsKey(theLanguagePair)) {
            OfflineDictionaryRegistration theRegistration = inRegistry.get(theLanguagePair);
            File theFile = theRegistration.getPath();
            if (theFile.exists() && !theRegistration.getIsUnavailable()) {
                    theResult = true;
                }
            }

        return theResult;
    }

    /**
     * Same length dispatch as hasValidRegistration, but true for any registered code, including
     * broken or unavailable ones.
     */
    public boolean hasPartsOfRegistration(String inCode)
    {
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait hasPartsOfLocalPackage");
        synchronized (this.syncRegister)
        {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister done hasPartsOfLocalPackage");
            boolean theResult;
            // check language
            if (inCode.length() == 2)
                theResult = this.registeredLanguages.containsKey(inCode.toLowerCase());
            else if (inCode.length() == 4)
                theResult = this.registeredDictionaries.containsKey(inCode.toLowerCase());
            else theResult = this.registeredFileSets.containsKey(inCode.toLowerCase());

            return theResult;
        }
    }

    /**
     * Reads the completed-pair set, so the answer depends on the last updateConfiguration run.
     */
    public boolean hasAnyOfflineDictionaryInstalled() {
        // fallback only needed for future use, probably not needed
        if (this.completedAvailableDictionaries == null) {
            updateConfiguration("hasAnyOfflineDictionaryInstalled");
        }

        synchronized (this.syncRegister) {
            return this.completedAvailableDictionaries.size() > 0;
        }
    }

    /**
     * Uses the presence-only check, so the returned registration may be flagged unavailable; the
     * lookup in getRegistrationForCode uses the code as passed, without lower-casing.
     */
    public OfflineDictionaryRegistration getValidLocalPackage(String inCode) {
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait getValidLocalPackage");
        synchronized (this.syncRegister) {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait getValidLocalPackage");
            OfflineDictionaryRegistration theResult = null;

            if (hasValidRegistration(inCode, false)) {
                theResult = getRegistrationForCode(inCode);
            }
            return theResult;
        }
    }

    /**
     * Searches dictionaries, then languages, then file sets, returning null when the code is in
     * none of them.
     */
    public OfflineDictionaryRegistration getRegistrationForCode(String inCode) {
        if (this.registeredDictionaries.containsKey(inCode)) {
            return this.registeredDictionaries.get(inCode);
        }
        else if (this.registeredLanguages.containsKey(inCode)) {
            return this.registeredLanguages.get(inCode);
        }
        else{
            return this.registeredFileSets.get(inCode);
        }
    }

    /**
     * The app revision doubles as the version compared against minimalRevision; a non-numeric
     * revision makes Integer.parseInt throw NumberFormatException.
     */
    private int getVersionCode() {
        // use app revision
        String theRevision = PelvetoApplication.getAppRevision();
        return Integer.parseInt(theRevision);
    }
    
    /**
     * Builds the folder listing attached to error reports. The three maps are merged by code, so
     * on a shared code the file set entry overwrites the dictionary entry, which overwrites the
     * language entry. Each existing folder contributes one line per file with absolute path, size
     * in bytes and last-modified time; a missing folder contributes one line naming the expected
     * folder and code.
     */
    private String prepareFileListing() {
        StringBuilder theBuffer = new StringBuilder();

        Map<String, OfflineDictionaryRegistration> theRegistrations = new HashMap<>();
        theRegistrations.putAll(this.registeredLanguages);
        theRegistrations.putAll(this.registeredDictionaries);
        theRegistrations.putAll(this.registeredFileSets);
        for (OfflineDictionaryRegistration theRegistration : theRegistrations.values()) {
            File theTargetFolder = theRegistration.getPath();
            if (theTargetFolder.exists()) {
                theBuffer.append("Inspecting folder " + theTargetFolder.getAbsolutePath() + "\n");
                File[] theFiles;
                try {
                    List<File> theFolders = this.fileSystem.listFilesRecursive(theTargetFolder);
                    theFiles = theFolders.toArray(new File[theFolders.size()]);
                }
                catch (Exception e) {
                    // Fallback when the recursive listing throws: only the folder's top-level
                    // entries are listed.
                    theFiles = theTargetFolder.listFiles();
                }

                for (File theFile : theFiles) {
                    theBuffer.append("File ");
                    theBuffer.append(theFile.getAbsolutePath());
                    theBuffer.append(" size ");
                    theBuffer.append(theFile.length());
                    theBuffer.append(" modified ");
                    theBuffer.append(theFile.lastModified());
                    theBuffer.append("\n");
                }
            }
            else {
                theBuffer.append("Expected folder ");
                theBuffer.append(theTargetFolder.getAbsolutePath());
                theBuffer.append(" for '");
                theBuffer.append(theRegistration.code);
                theBuffer.append("' does not exist, with version\n");
            }
        }
        
        return theBuffer.toString();
    }
    
    
    /**
     * Sends the message as a custom report with the current folder listing under the
     * "FOLDER_CONTENT" label.
     */
    public void reportDictionariesBroken(String inMessage) {
        ErrorReporting.getInstance().sendCustomReport(inMessage, "FOLDER_CONTENT", prepareFileListing());
    }

    /**
     * Looks in dictionaries for four-letter codes and in languages otherwise, then tries file sets
     * if that found nothing; a null or unknown code gives false.
     */
    public boolean checkRequiredFilesForCode(String inCode) {
        boolean theResult = false;
        if (inCode != null) {
            String theCode = inCode.toLowerCase();
            OfflineDictionaryRegistration theRegistration
                    = (theCode.length() == 4)
                    ? this.registeredDictionaries.get(theCode)
                    : this.registeredLanguages.get(theCode);
            if (theRegistration == null) {
                theRegistration = this.registeredFileSets.get(theCode);
            }
            theResult = (theRegistration != null) && checkRequiredFilesForRegistration(theRegistration);
        }

        return theResult;
    }

    /**
     * The package's config.json decides first; only when it gives no verdict (null) is a fixed
     * name list checked. Examples: "deen" needs four index files with plain names, "jaen" the same
     * with _utf8 names; "icu" needs icudata.dat; "de" needs germanStemProbs, germanWordProbs and
     * germanStems, while "ja" needs japaneseStemProbs, japaneseWordProbs and japaneseStems_utf8.
     * Any other code uses the language branch with the prefix from getLanguageNameForCode.
     */
    private boolean checkRequiredFilesForRegistration(OfflineDictionaryRegistration inRegistration) {
        File theTargetFolder = inRegistration.getPath();
        Boolean theResult = checkConfigFile(theTargetFolder);
        if (theResult == null) {
            String theCode = inRegistration.code;
            boolean isUTF8 = UTF8_CODES.contains(theCode);

            String[] theNames;
            if (theCode.length() == 4) {
                theNames = new String[]{
                        "autocompletionDictEntryMobileIndex1.gindex",
                        "autocompletionDictEntryMobileIndex2.gindex",
                        isUTF8 ? "dictentryIndex_utf8.gindex" : "dictentryIndex.gindex",
                        isUTF8 ? "SearchIndex_utf8.gindex" : "SearchIndex.gindex"
                };
            }
            else if ("icu".equals(theCode)) {
                theNames = new String[]{"icudata.dat"};
            }
            else {
                String thePrefix = getLanguageNameForCode(theCode);
                List<String> theFiles = new ArrayList<>();
                theFiles.add(thePrefix + "StemProbs.gindex");
                theFiles.add(thePrefix + "WordProbs.gindex");
                if (!isUTF8 || "en".equals(theCode)) theFiles.add(thePrefix + "Stems.gindex");
                if (isUTF8) theFiles.add(thePrefix + "Stems_utf8.gindex");
                theNames = theFiles.toArray(new String[theFiles.size()]);
            }

            // A false from config.json returns at once; the fixed list is never a second chance.
            theResult = Boolean.valueOf(checkFiles(theTargetFolder, theNames));
        }
        return theResult.booleanValue();
    }

    /**
     * Stops at the first missing file and is true only when the index reached the end, so an empty
     * name list gives true (0 == 0).
     */
    private boolean checkFiles(File inFolder, String... inNames) {
        int nameCount = inNames.length;
        int nameIndex = 0;
        while (nameIndex < nameCount) {
            String theName = inNames[nameIndex];
            File theFile = new File(inFolder, theName);
            if (!theFile.exists()) {
                PelvetoApplication.DebugLog(TAG, "File " + theFile + " not found");
                break;
            }
            else nameIndex++;
        }

        return nameIndex == nameCount;
    }

    @Nullable
    private Boolean checkConfigFile(File inTargetFolder) {
        File theConfigFile = new File(inTargetFolder, "config.json");
        Boolean theResult = null;
        if (theConfigFile.exists() && theConfigFile.canRead()) {
            try {
                theResult = directoryFileCheck(inTargetFolder);
            }
            catch (Exception anException) {
                PelvetoApplication.DebugLog(TAG, "Exception while checking via directoryFailCheck");
                PelvetoApplication.printStackTrace(anException);
            }
        }

        return theResult;
    }

    @NonNull
    private String getLanguageNameForCode(String inCode) {
        String theName;
        switch (inCode) {
            case "de": theName = "german"; break;
            case "es": theName = "spanish"; break;
            case "fr": theName = "french"; break;
            case "it": theName = "italian"; break;
            case "ja": theName = "japanese"; break;
            case "nl": theName = "dutch"; break;
            case "pl": theName = "polish"; break;
            case "pt": theName = "portuguese"; break;
            case "ru": theName = "russian"; break;
            case "zh": theName = "chinese"; break;
            default: theName = "english"; break;
        }
        return theName;
    }

    /**
     * config.json's "files" object maps file names to expected byte lengths. The first missing
     * file or length mismatch returns false, a full match returns true, and no "files" object
     * returns null. Example: {"files":{"a.gindex":1024}} with a.gindex at 1000 bytes returns
     * false; an empty "files" object returns true.
     */
    private Boolean directoryFileCheck(File inDirectory) throws Exception {
        File theFile = new File(inDirectory, "config.json");
        InputStream theInputStream = new FileInputStream(theFile);
        String theData = FileSystem.readFile(theInputStream);

        JSONObject theFiles = new JSONObject(theData).optJSONObject("files");
        if (theFiles != null) {
            for (Iterator<String> theIterator = theFiles.keys(); theIterator.hasNext(); ) {
                String theFileName = theIterator.next();
                File theListedFile = new File(inDirectory, theFileName);
                if (!theListedFile.exists()) {
                    PelvetoApplication.DebugLog(TAG, String.format("directoryFileCheck(): file=%s (missing)", theListedFile.getAbsolutePath()));
                    return false;
                }

                int theSize = theFiles.getInt(theFileName);
                long theLength = theListedFile.length();
                if (theLength != theSize) {
                    PelvetoApplication.DebugLog(TAG, String.format("directoryFileCheck(): file=%s(%d), size=%d", theListedFile.getAbsolutePath(), theLength, theSize));
                    return false;
                }
            }

            return true;
        }

        return null;
    }

    /**
     * Reloads the configuration file (properties file which holds a listing of all dictionaries and languages.
     * After that, folder and files are checked. Broken or non-existent dictionaires will be marked as unavailable.
     *
     * @param inOrigin A string that gives an idea on where this method has been called. Just for debug output purposes.
     */
    public void updateConfiguration(final String inOrigin) {
        // The step order matters: loading clears and rebuilds the maps, languages are checked
        // before pairs because checkLanguagesForRegistration reads the unavailable flags set in
        // the language pass, and the file is saved before the server restart and the notification.
        // File sets are loaded but not re-checked here. Everything runs under syncRegister, so
        // readers never see half-built maps.
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait loadAndCheck");
        synchronized (this.syncRegister) {
            StringBuilder theBuilder = new StringBuilder();
            Observable theObservable = getObservableForConfigurationUpdates();

            loadConfigurationFile(inOrigin);
            checkRegistrations(this.registeredLanguages.values(), inOrigin, theBuilder);
            checkRegistrations(this.registeredDictionaries.values(), inOrigin, theBuilder);

            if (theBuilder.length() > 0) {
                reportDictionariesBroken(theBuilder.toString());
            }

            saveRegistrations();
            restartServerIfSuitable();

            theObservable.notifyObservers(inOrigin);
        }
    }

    /**
     * Collects each non-null failure message from checkRegistration, one per line, for a single
     * combined report.
     */
    private void checkRegistrations(Collection<OfflineDictionaryRegistration> inRegistrations, String inOrigin, StringBuilder inoutMessageBuffer) {
        for (OfflineDictionaryRegistration theRegistration : inRegistrations) {
            String theMessage = checkRegistration(theRegistration, inOrigin);
            if (theMessage != null) {
                inoutMessageBuffer.append(theMessage + "\n");
            }
        }
    }

    /**
     * A pair whose own files passed still depends on its two languages: both must pass
     * checkExisting to enter completedAvailableDictionaries, otherwise the pair is flagged
     * unavailable. A split that does not give two parts leaves the pair untouched.
     */
    private void checkLanguagesForRegistration(OfflineDictionaryRegistration inRegistration) {
        String theCode = inRegistration.code;
        String[] theLanguages = PelvetoConfiguration.splitLanguagePairLocales(theCode);
        if (theLanguages.length == 2) {
            if (checkExisting(theLanguages[0], this.registeredLanguages)
                    && checkExisting(theLanguages[1], this.registeredLanguages)) {
                this.completedAvailableDictionaries.add(theCode);
            }
            else {
                inRegistration.setIsUnavailable(true);
            }
        }
    }

    /**
     * Resets the unavailable flag first so a registration repaired on disk can recover, then runs
     * a chain: folder exists, top-level entry count at least the recorded fileCount, required
     * files present, and minimalRevision not above the app revision. thePassedChecks records how
     * far the chain got; for a folder with 3 entries and fileCount 5 it ends at "size matches
     * (ignored),". Returns null when valid, otherwise the report message.
     */
    private String checkRegistration(OfflineDictionaryRegistration inRegistration, String inOrigin) {
        String theMessage = null;
        File theFolder = inRegistration.getPath();
        boolean isValid = false;
        String thePassedChecks = "";
        inRegistration.setIsUnavailable(false);

        if (theFolder.exists()) {
            File[] theFiles = theFolder.listFiles();
            thePassedChecks += "folder exists,size matches (ignored),";

            if (theFiles != null && inRegistration.fileCount <= theFiles.length) {
                thePassedChecks += "count is big enough,";
                if (checkRequiredFilesForRegistration(inRegistration)) {
                    thePassedChecks += "proper files are there,";
                    // installFromUri records the app revision of the install as minimalRevision,
                    // so running under a lower revision marks the package unavailable.
                    if (inRegistration.minimalRevision <= getVersionCode()) {
                        thePassedChecks += "revision matches,";
                        isValid = true;

                        // when language pair, check for having all languages separately
                        if (inRegistration.code.length() == 4) {
                            checkLanguagesForRegistration(inRegistration);
                        }
                    }
                }
            }
            if (!isValid) {
                inRegistration.setIsUnavailable(true); // do not set, just mark as broken. user might retry later
                theMessage = new StringBuilder()
                        .append("loadAndCheckRegisteredLanguagesAndDictionaries with origin ").append(inOrigin)
                        .append(": language ").append(inRegistration.code)
                        .append(" broken (checks failed): ").append(thePassedChecks)
                        .append(" isfileset: ").append(inRegistration.isFileset)
                        .append(" but keeping the file...")
                        .toString();
                PelvetoApplication.DebugLog(TAG, "loadAndCheckRegisteredLanguagesAndDictionaries with origin " + inOrigin + ": language " + inRegistration.code + " broken: " + thePassedChecks + " isfileset: " + inRegistration.isFileset);
            }

        }
        else {
            inRegistration.setIsUnavailable(true);
            theMessage = new StringBuilder()
                    .append("loadAndCheckRegisteredLanguagesAndDictionaries with origin ").append(inOrigin)
                    .append(":(file missing) : language ").append(inRegistration.code)
                    .append(" broken: ").append(thePassedChecks).toString();
            PelvetoApplication.DebugLog(TAG, "language " + inRegistration.code + " broken: " + thePassedChecks);
        }
        
        return theMessage;
    }

    /**
     * Clears all four collections before reading, so entries removed from the file disappear from
     * memory. Without a state file nothing points at the folder's content, so the offline folder
     * is reported and deleted. A parse error in the outer JSON leaves the maps empty.
     */
    private void loadConfigurationFile(String inOrigin) {
        File theFile = this.fileSystem.getInternalPath(context.getString(R.string.filename_offline_dictionaries_state), false);

        this.registeredDictionaries.clear();
        this.registeredLanguages.clear();
        this.completedAvailableDictionaries.clear();
        this.registeredFileSets.clear();

        if (theFile.exists()) {
            InputStream theStream = this.fileSystem.getFileStream(theFile);

            if (theStream != null) {
                String theData = FileSystem.readFile(theStream);

                try {
                    JSONObject theObject = new JSONObject(theData);
                    JSONArray theArray = theObject.optJSONArray(key_json_array);
                    if (theArray != null) {
                        for (int i = 0; i < theArray.length(); i++) {
                            // optJSONObject yields null for entries that are not objects;
                            // registerJSONObject skips those.
                            JSONObject theEntry = theArray.optJSONObject(i);
                            registerJSONObject(theEntry);
                        }
                    }
                }
                catch (JSONException e) {
                    PelvetoApplication.printStackTrace(e);
                }
            }
        }
        else {
            File theOfflineFolder = this.getDictionaryPath(null, true);
            reportDictionariesBroken("reloadConfigurationFile(" + inOrigin + "): no local registration file found");
            this.fileSystem.deleteRecursive(theOfflineFolder);
         }
    }

    /**
     * The file set flag wins, then the language flag, and the rest go to dictionaries. An entry
     * missing a required key throws from the JSON constructor and is logged and skipped, so one
     * bad entry does not stop the others.
     */
    private void registerJSONObject(JSONObject inObject) {
        if (inObject != null) {
            try {
                OfflineDictionaryRegistration theRegistration = new OfflineDictionaryRegistration(inObject);
                if (theRegistration.getIsLanguage() && !theRegistration.isFileset) {
                    this.registeredLanguages.put(theRegistration.code, theRegistration);
                }
                else {
                    if (theRegistration.isFileset) {
                        this.registeredFileSets.put(theRegistration.code, theRegistration);
                    } else {
                        this.registeredDictionaries.put(theRegistration.code, theRegistration);
                    }
                }
            }
            catch (JSONException e) {
                PelvetoApplication.printStackTrace(e);
            }
        }
    }

    /**
     * For packages other than file sets, the required files must be present before anything is
     * stored; on failure nothing is saved and false is returned. On success the state file is
     * written before updateConfiguration runs, because updateConfiguration clears the maps and
     * reloads them from that file, and the new entry would otherwise be lost.
     */
    public boolean saveRegistration(OfflineDictionaryRegistration inRegistration) {
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait registerLocalPackage");
        synchronized (this.syncRegister) {
            String theCode = inRegistration.code;
            boolean theResult = true;
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait registerLocalPackage");

            // if is fileset files are not listed in config.json
            if(inRegistration.isFileset){
                // A fileset is put into the map with no file check and no reload, and saved at
                // once, since the next updateConfiguration reloads the registries from the file.
                this.registeredFileSets.put(theCode, inRegistration);
                saveRegistrations();
            }else {
                theResult = checkRequiredFilesForRegistration(inRegistration);

                if (theResult) {
                    if (inRegistration.getIsLanguage()) {
                        this.registeredLanguages.put(theCode, inRegistration);
                    } else {
                        this.registeredDictionaries.put(theCode, inRegistration);
                    }

                    saveRegistrations();
                    updateConfiguration("registerLocalPackage " + theCode);
                }
            }
            Log.i(TAG, "saveRegistration(" + inRegistration + "): " + theResult);
            return theResult;
        }
    }

    /**
     * Writes {"offlineState":[]} only when no state file exists, leaving any existing
     * registrations untouched.
     */
    public void initOnFirstStart() {
        // have an empty JSON file to avoid multiple "offlinestatefile not found"
        Log.d(TAG, "First start, writing empty offlineStateFile");
        try {
            File theFile = fileSystem.getInternalPath(context.getString(R.string.filename_offline_dictionaries_state), false);
            if (!theFile.exists()) {
                OutputStream theStream = fileSystem.getOutputStream(theFile, true);
                if (theStream != null) {
                    JSONObject theResult = new JSONObject();
                    theResult.putOpt(key_json_array, new JSONArray());
                    fileSystem.writeFile(theResult, theStream);
                }
            }
        }
        catch (Exception anException) {
            PelvetoApplication.printStackTrace(anException);
        }
    }

    /**
     * Rewrites the whole state file from the in-memory maps, in the order dictionaries, languages,
     * file sets. The unavailable flag is not part of toJSON, so it is recomputed by
     * checkRegistration after each load. Nothing is written when no output stream is returned.
     */
    private void saveRegistrations() {
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait saveRegistration");
        synchronized (this.syncRegister) {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister done saveRegistration");
            File theOfflineStateFile = fileSystem.getInternalPath(context.getString(R.string.filename_offline_dictionaries_state), false);
            JSONArray theArray = new JSONArray();
            addRegistrations(theArray, registeredDictionaries.values());
            addRegistrations(theArray, registeredLanguages.values());
            addRegistrations(theArray, registeredFileSets.values());

            try {
                JSONObject theResult = new JSONObject();
                OutputStream theStream = fileSystem.getOutputStream(theOfflineStateFile, true);
                theResult.putOpt(key_json_array, theArray);
                if (theStream != null) {
                    fileSystem.writeFile(theResult, theStream);
                }
            }
            catch (JSONException e) {
                PelvetoApplication.printStackTrace(e);
            }
        }
    }

    /**
     * Catches per entry, so one registration whose toJSON fails is left out while the rest are
     * still written.
     */
    private void addRegistrations(JSONArray inoutArray, Collection<OfflineDictionaryRegistration> inRegistrations) {
        for (OfflineDictionaryRegistration theRegistration : inRegistrations) {
            try {
                inoutArray.put(theRegistration.toJSON());
            }
            catch (JSONException e) {
                PelvetoApplication.printStackTrace(e);
            }
        }
    }

    /**
     * Removes the code from all three maps (keys must match the code exactly) and, when it is the
     * current dictionary by a case-insensitive match, starts the server thread with an empty code.
     * The folder on disk is not deleted here. The state file is saved before updateConfiguration,
     * which reloads from that file, so the removal persists.
     */
    public void unregisterOfflineLanguages(OfflineDictionaryRegistration inRegistration)
    {
        String theCode = inRegistration.code;
        PelvetoApplication.DebugLog(TAG, "unregisterOfflineLanguages");
        PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.DELETE, theCode);

        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait unregister");
        synchronized (this.syncRegister)
        {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister done unregister");
            if (AppSettings.getCurrentDictionary().equalsIgnoreCase(theCode)) {
                // stop if running
                PelvetoJniServerThread.start("");
            }

            // now really remove then
            this.registeredDictionaries.remove(theCode);
            this.registeredLanguages.remove(theCode);
            this.registeredFileSets.remove(theCode);
        }

        PelvetoApplication.DebugLog(TAG, "unregisterOfflineLanguages save");
        saveRegistrations();

        PelvetoApplication.DebugLog(TAG, "unregisterOfflineLanguages reload");
        updateConfiguration("unregisterOfflineLanguages: " + theCode);
    }

    /**
     * Checks if a dictionary (incl. all languages and fileset) are available
     * If the packages are not available or outdated (different checksum) for any
     * language, dictionary or fileset then downloads are
     * added to the download queue.
     *
     * @param dictionary     dictionary to be downloaded
     * @param useMobileNetwork if this dictionary can be downloaded over mobile connection
     */
    public void startDownloadOfDictionary(String dictionary, Boolean useMobileNetwork) {

        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait startdownload");
        synchronized (this.syncRegister) {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister done startdownload");
            DictionaryDownloadManager.getInstance().reloadDownloadStatus();

            // parse dictionary
            String lng1 = dictionary.substring(0, 2);
            String lng2 = dictionary.substring(2, 4);

            // first checks if language1 is available via config.json
            FileInformation information = DictionaryConfiguration.getLanguageInformation(lng1);
            // not locally existing -> add to download queue
            if (!checkExisting(lng1, this.registeredLanguages)) {
                AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(lng1, useMobileNetwork));
            } else {
                // if exists - check if checksum is equal to checksum in config.json
                OfflineDictionaryRegistration reg = this.registeredLanguages.get(lng1);
                if (!reg.getCheckSum().equalsIgnoreCase(information.getCheckSum())) {
                    AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(lng1, useMobileNetwork));
                }
            }

            // check if there is a fileset for this lng
            if (information.getFileSets().size() > 0) {
                for (FileInformation fileset : information.getFileSets()) {
                    // check if existing
                    if (!hasValidRegistration(fileset.getCode(), true)) {
                        AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(fileset.getCode(), useMobileNetwork));
                    }
                }
            }

            // now check language2
            information = DictionaryConfiguration.getLanguageInformation(lng2);
            if (!checkExisting(lng2, this.registeredLanguages)) {
                AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(lng2, useMobileNetwork));
            } else {
                OfflineDictionaryRegistration reg = registeredLanguages.get(lng2);
                if (!reg.getCheckSum().equalsIgnoreCase(information.getCheckSum())) {
                    AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(lng2, useMobileNetwork));
                }
            }

            // check if there is a fileset for this lng
            if (information.getFileSets().size() > 0) {
                for (FileInformation fileset : information.getFileSets()) {
                    // check if existing
                    if (!hasValidRegistration(fileset.getCode(), true)) {
                        AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(fileset.getCode(), useMobileNetwork));
                    }
                }
            }

            // now check dictionary
            // if not existing - add to download queue
            if (!checkExisting(dictionary, this.registeredDictionaries)) {
                AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(dictionary, useMobileNetwork));
            } else {
                // if exists - check if checksum is equal to checksum in config.json
                OfflineDictionaryRegistration reg = this.registeredDictionaries.get(dictionary);
                information = DictionaryConfiguration.getDictionaryInformation(dictionary);
                if (!reg.getCheckSum().equalsIgnoreCase(information.getCheckSum())) {
                    AppSettings.addDownloadTask(new DictionaryDownloadManager.DownloadTask(dictionary, useMobileNetwork));
                }
            }
        }

    }

    /**
     * Formats the download URL resource with the app version and the language code.
     */
    public String getDownloadUrlOfLanguage(String inLanguage) {
        return context.getString(R.string.url_dict_language_download, PelvetoApplication.getAppVersion(), inLanguage);
    }

    /**
     * Looks up the package description as a dictionary, then a language, then a file set;
     * isFileSet is set only when both earlier lookups returned null. A matching hash leads to
     * unzip, move and registration, and the result of saveRegistration becomes the return value. A
     * hash mismatch returns false. An IOException is reported as "INSTALL_FAIL" and returns false.
     */
    public boolean installFromUri(Uri inURI, String inName, long inId)
    {
        boolean theSuccess = false;
        synchronized (this.syncFilesystem)
        {
            InputStream theStream = null;
            File theTemporaryFolder = null;
            this.addRunningInstallation(inName);
            try {
                theStream = context.getContentResolver().openInputStream(inURI);
                boolean isFileSet = false;
                FileInformation theInformation = DictionaryConfiguration.getDictionaryInformation(inName);
                if (theInformation == null)
                    theInformation = DictionaryConfiguration.getLanguageInformation(inName);
                if (theInformation == null){
                    theInformation = DictionaryConfiguration.getFileSetInformation(inName);
                    isFileSet = true;
                }
                // Progress entry keyed by package name: "" while the install runs, "failed" when
                // unzipping fails, removed once the attempt finishes.
                DictionaryDownloadManager.getInstance().installationProgress.put(theInformation.getName(), "");
                PelvetoApplication.DebugLog(TAG, "Checking hash for " + theInformation.getName() + " checksum should be " + theInformation.getCheckSum());
                if (this.fileSystem.checkFileHash(theInformation.getCheckSum(), theStream)) {
                    String theCode = theInformation.getName();
                    theTemporaryFolder = this.getTemporaryDictionaryPath(theCode, true);
                    // The hash check consumed this stream, so a fresh stream from the same URI is
                    // opened to unzip from the start.
                    theStream.close();
                    theStream = context.getContentResolver().openInputStream(inURI);
                    if (this.fileSystem.unzipFiles(theStream, theTemporaryFolder, theCode)) {
                        // decompressing done
                        DictionaryDownloadManager.getInstance().installationProgress.put(theCode, "");
                        // when downloaded from zip file
                        File theInnerFolder = this.getTemporaryDictionaryPath(theCode + File.separator + theCode, false);
                        File theTargetFolder = this.getDictionaryPath(theCode, true);

                        if (!theInnerFolder.exists()) {
                            theInnerFolder = theTemporaryFolder;
                        }
                        if (theInnerFolder.exists()) {
                            // An update replaces the installed files: rename fails onto a folder that holds any.
                            this.fileSystem.deleteRecursive(theTargetFolder);
                            theInnerFolder.renameTo(theTargetFolder);
                        }
                        // fileCount is the number of top-level entries now in the target folder,
                        // which checkRegistration later treats as the minimum; minimalRevision is
                        // the current app revision and inId is kept as the download package.
                        OfflineDictionaryRegistration theRegistration = new OfflineDictionaryRegistration(theCode, theTargetFolder, this.fileSystem.getDirectorySize(theTargetFolder),
                                theTargetFolder.lastModified(), theTargetFolder.listFiles().length, getVersionCode(), inId, theInformation.getTime(), theInformation.getCount(), theInformation.getCheckSum(), isFileSet);
                        theSuccess = saveRegistration(theRegistration);
                    }
                    else {
                       DictionaryDownloadManager.getInstance().installationProgress.put(theCode, "failed");
                    }
                    theStream.close();
                    // Runs after both unzip outcomes, so the "failed" marker is replaced by
                    // removal once this attempt finishes.
                    DictionaryDownloadManager.getInstance().installationProgress.remove(theInformation.getName());
                }
                else {
                    PelvetoApplication.DebugLog(TAG, "Hash does not match for " + theInformation.getName());
                }
            }
            catch (IOException anException) {
                PelvetoApplication.printStackTrace(anException);
                ErrorReporting.getInstance().sendCustomReport(anException.getMessage(), "INSTALL_FAIL", PelvetoApplication.getStackTrace(anException));
                theSuccess = false;
            }
            finally {
                // This runs on every outcome. The file behind the URI path and the temporary
                // folder are removed, and the stream closed, even after a failed hash check or
                // unzip, so a retry needs the file again.
                try {
                    if (theStream != null) theStream.close();
                } catch (IOException anException) {
                    PelvetoApplication.printStackTrace(anException);
                }
                this.fileSystem.deleteRecursive(new File(inURI.getPath()));
                this.fileSystem.deleteRecursive(theTemporaryFolder);
                // Cleared last so hasRunningInstallations stays true until the temporary files are
                // gone.
                this.removeRunningInstallation(inName);
            }
        }
        return theSuccess;
    }

    private void addRunningInstallation(String inName) {
        this.runningInstallations.add(inName);
    }

    private void removeRunningInstallation(String inName) {
        this.runningInstallations.remove(inName);
    }

    /**
     * Returns the language pairs whose dictionary and both languages passed the checks.
     */
    public List<String> getAllOfflineDictionaries() {
        synchronized (this.syncRegister) {
            return new ArrayList<>(this.completedAvailableDictionaries);
        }
    }

    /**
     * Counts languages and pairs, including ones flagged unavailable; file sets are not counted.
     */
    public int getOfflineDictionariesCount()
    {
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait getOfflineDictCount");
        synchronized (this.syncRegister) {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister done getOfflineDictCount");
            return this.registeredDictionaries.size() + this.registeredLanguages.size();
        }
    }

    /**
     * Returns the number of bytes that the installed dictionaries take.
     * @return Bytes used on disc
     */
    public long getTotalSizeOfInstalledDictionaries() {
        PelvetoApplication.DebugLog(TAG, "SYNC syncRegister wait getTotalSizeOfInstalled");
        synchronized (this.syncRegister) {
            PelvetoApplication.DebugLog(TAG, "SYNC syncRegister done getTotalSizeOfInstalled");
            long theSize = getSizeForRegistrations(this.registeredLanguages.values());
            theSize += getSizeForRegistrations(this.registeredDictionaries.values());
            return theSize;
        }
    }

    /**
     * Adds the stored folderTotalSize of each registration; an empty collection gives 0.
     */
    private long getSizeForRegistrations(Collection<OfflineDictionaryRegistration> inRegistrations) {
        long theResult = 0;
        for (OfflineDictionaryRegistration theRegistration : inRegistrations) {
            theResult += theRegistration.folderTotalSize;
        }

        return theResult;
    }

    /**
     * The setting is changed before moving, so getDictionaryPath inside moveRegistrations resolves
     * to the new root. Languages move with inCreate false, pairs and file sets with true. A
     * registration whose move fails is dropped from its map and, through saveRegistrations, from
     * the state file. The maps are edited under syncFilesystem, not syncRegister.
     */
    public void moveDataRoot(boolean inToSDCard)
    {
        // stop the server before relocating all dictionaries
        PelvetoJni.getInstance().stopServer();

        PelvetoApplication.DebugLog(TAG, "SYNC Filesystem wait movedataroot");
        synchronized (this.syncFilesystem) {
            AppSettings.setUseSDCardStorage(inToSDCard);
            moveRegistrations(this.registeredLanguages, false);
            moveRegistrations(this.registeredDictionaries, true);
            moveRegistrations(this.registeredFileSets, true);

            saveRegistrations();

            restartServerIfSuitable();
        }
    }

    /**
     * Iterates over a copy of the values because removing from the map while iterating its values
     * view would throw ConcurrentModificationException.
     */
    private void moveRegistrations(Map<String, OfflineDictionaryRegistration> inoutRegistrations, boolean inCreate) {
        Collection<OfflineDictionaryRegistration> theRegistrations = new ArrayList<>(inoutRegistrations.values());
        for (OfflineDictionaryRegistration theRegistration : theRegistrations) {
            String theCode = theRegistration.code;
            File theTarget = getDictionaryPath(theCode, inCreate);
            if (!theRegistration.move(theTarget)) {
                inoutRegistrations.remove(theCode);
            }
        }
    }

    /**
     * Restarts only outside online mode and only when the current dictionary passes
     * hasValidRegistration with unavailable ones hidden.
     */
    public void restartServerIfSuitable() {
        if (AppSettings.getConnectionMode() != AppSettings.ConnectionMode.Online) {
            if (hasValidRegistration(AppSettings.getCurrentDictionary(), true)) {
                // restore previous dictionary
                PelvetoJniServerThread.start(AppSettings.getCurrentDictionary());
            }
        }
    }

    /**
     * Stops the server and deletes the state file; updateConfiguration then finds no file, so
     * loadConfigurationFile reports and deletes the offline folder, the maps end empty and
     * saveRegistrations writes a new file with an empty array. When no state file exists, only the
     * server stop happens.
     */
    public void clearDataRoot()
    {
        File theFile = this.fileSystem.getInternalPath(context.getString(R.string.filename_offline_dictionaries_state), false);
        PelvetoJni.getInstance().stopServer();
        // Reset the state file
        if (theFile.exists()) {
            theFile.delete();
            updateConfiguration("clearDataRoot");
        }
    }

    /**
     * Returns config.json's top-level entries as strings; optString turns non-string values such
     * as the "files" object into their JSON text. The file is found through getDictionaryPath plus
     * the code, not the registration's stored path. The map is empty when the code is not valid,
     * the file is missing or reading fails.
     */
    public Map<String, String> getDictionaryConfigData(String inCode)
    {
        Map<String, String> theResult = new HashMap<>();
        if (hasValidRegistration(inCode, true))
        {
            File theFile = this.getDictionaryPath(inCode + File.separator + "config.json", false);
            if (theFile.exists())
            {
                try {
                    String theData = FileSystem.readFile(new FileInputStream(theFile));
                    JSONObject theObject = new JSONObject(theData);
                    for (Iterator<String> theIterator = theObject.keys(); theIterator.hasNext(); )
                    {
                        String theKey = theIterator.next();
                        theResult.put(theKey, theObject.optString(theKey));
                    }
                }
                catch (Exception anException)
                {
                    PelvetoApplication.printStackTrace(anException);
                }
            }
        }

        return theResult;
    }

    /**
     * Snapshot in the order dictionaries, languages, file sets, including registrations flagged
     * unavailable; the maps are read without taking syncRegister.
     */
    public OfflineDictionaryRegistration[] getAllOfflineDictionaryRegistrations()
    {
        // a list of all registered dicdirectories
        ArrayList<OfflineDictionaryRegistration> result = new ArrayList<OfflineDictionaryRegistration>();

        if(registeredDictionaries != null)
            result.addAll(registeredDictionaries.values());
        if(registeredLanguages != null)
            result.addAll(registeredLanguages.values());
        if(registeredFileSets != null)
            result.addAll(registeredFileSets.values());

        return result.toArray(new OfflineDictionaryRegistration[0]);
    }

    /**
     * One record per installed package, persisted as one entry of the state file array. As a
     * non-static inner class it needs the manager instance, and move uses the manager's
     * FileSystem.
     */
    public class OfflineDictionaryRegistration

    {
        /**
         * Keys of a state file entry; code, path, size, modified, is_language, file_count and
         * min_revision are required when reading, the others fall back to defaults.
         */
        private static final String key_locale = "code";
        private static final String key_absolute_path = "path";
        private static final String key_folder_size = "size";
        private static final String key_folder_modified = "modified";
        private static final String key_is_language = "is_language";
        private static final String key_is_fileset = "is_fileset";
        private static final String key_file_count = "file_count";
        private static final String key_minimal_revision = "min_revision";
        private static final String key_download_package = "download_package";
        private static final String key_date = "date";
        private static final String key_wordcount = "wordcount";
        private static final String key_checksum = "checksum";

        private boolean isLanguage = false;
        private Boolean isFileset = false;
        /**
         * Runtime-only flag set by checkRegistration and checkLanguagesForRegistration; toJSON
         * leaves it out, so each load starts with false.
         */
        private boolean unavailable = false;

        private final String code;
        private File path;
        private long folderLastModified;
        private long folderTotalSize;
        /**
         * Top-level entries counted at install; checkRegistration requires at least this many.
         */
        private int fileCount;
        /**
         * App revision at install time; checkRegistration rejects the package when the running
         * revision is lower.
         */
        private long minimalRevision;
        /**
         * The id handed to installFromUri as inId.
         */
        private long downloadPackage;
        private Date date;
        private long wordCount;
        private String checkSum;

        public OfflineDictionaryRegistration(String inCode, File inPath, long inFolderTotalSize, long inFolderLastModified, int inFileCount, long inMinimalRevision, long inDownloadPackage,
                                             Date inDate, long inWordCount, String inCheckSum, boolean inIsFileset) {
            this.code = inCode;
            this.path = inPath;
            this.folderLastModified = inFolderLastModified;
            this.folderTotalSize = inFolderTotalSize;
            this.fileCount = inFileCount;
            this.minimalRevision = inMinimalRevision;
            this.downloadPackage = inDownloadPackage;
            // Any code shorter than four characters counts as a language, e.g. "de" but also a
            // three-letter code such as "icu". registerJSONObject and saveRegistration let
            // isFileset win over this flag.
            this.isLanguage = inCode.length() < 4;
            this.date = inDate;
            this.wordCount = inWordCount;
            this.checkSum = inCheckSum;
            this.isFileset = inIsFileset;
        }

        /**
         * getString, getLong, getBoolean and getInt throw JSONException for a missing or mistyped
         * required key; the optional keys default to 0 for the download package, the word count
         * and the date (epoch millisecond 0), an empty checksum and false for the file set flag.
         */
        public OfflineDictionaryRegistration(JSONObject inJSON) throws JSONException {
            this.code = inJSON.getString(key_locale);
            this.folderTotalSize = inJSON.getLong(key_folder_size);
            this.folderLastModified = inJSON.getLong(key_folder_modified);
            this.path = new File(inJSON.getString(key_absolute_path));
            this.isLanguage = inJSON.getBoolean(key_is_language);
            this.fileCount = inJSON.getInt(key_file_count);
            this.minimalRevision = inJSON.getLong(key_minimal_revision);
            this.downloadPackage = inJSON.optLong(key_download_package, 0);
            this.date = new Date(inJSON.optLong(key_date, 0));
            this.wordCount = inJSON.optLong(key_wordcount, 0);
            this.checkSum = inJSON.optString(key_checksum, "");
            this.isFileset = inJSON.optBoolean(key_is_fileset, false);
        }

        /**
         * Mirror of the JSON constructor, so an entry written here reads back with the same
         * values; the date is stored as epoch milliseconds and the unavailable flag is not stored.
         */
        public JSONObject toJSON() throws JSONException
        {
            JSONObject theObject = new JSONObject();
            theObject.put(key_locale, this.code);
            theObject.put(key_absolute_path, this.path.getAbsolutePath());
            theObject.put(key_folder_modified, this.folderLastModified);
            theObject.put(key_folder_size, this.folderTotalSize);
            theObject.put(key_is_language, this.isLanguage);
            theObject.put(key_file_count, this.fileCount);
            theObject.put(key_minimal_revision, this.minimalRevision);
            theObject.put(key_download_package, this.downloadPackage);
            theObject.put(key_date, this.date.getTime());
            theObject.put(key_wordcount, this.wordCount);
            theObject.put(key_checksum, this.checkSum);
            theObject.put(key_is_fileset, this.isFileset);
            return theObject;
        }

        public String getCode() {
            return this.code;
        }

        public File getPath() {
            return this.path;
        }

        public boolean getIsLanguage() {
            return this.isLanguage;
        }
        public long getFolderLastModified() { return this.folderLastModified; }
        public long getDownloadPackage() { return this.downloadPackage; }

        public Date getDate() { return this.date; }
        public long getWordCount() { return this.wordCount; }
        public String getCheckSum() { return this.checkSum; }
        public boolean getIsUnavailable() { return this.unavailable; }
        public void setIsUnavailable(boolean inIsUnavailable) { this.unavailable = inIsUnavailable; }

        /**
         * Clears an existing target, moves the folder, then updates path, modification time and
         * measured size. Any exception returns false; if moveDirectory throws, the path and size
         * fields keep their old values, and moveRegistrations then drops the registration.
         */
        public boolean move(File inTarget) {
            boolean theResult = true;
            try {
                if (inTarget.exists()) {
                    OfflineDictionaryManager.this.fileSystem.deleteRecursive(inTarget);
                }
                OfflineDictionaryManager.this.fileSystem.moveDirectory(this.getPath(), inTarget);
                this.path = inTarget;
                this.folderLastModified = inTarget.lastModified();
                this.folderTotalSize = OfflineDictionaryManager.this.fileSystem.getDirectorySize(inTarget);
            }
            catch (Exception anException) {
                Log.d(TAG, String.format("move(%s)", inTarget), anException);
                theResult = false;
            }
            return theResult;
        }

        @Override
        public String toString() {
            return String.format("[code=%s, path=%s]", code, path);
        }
    }
}
