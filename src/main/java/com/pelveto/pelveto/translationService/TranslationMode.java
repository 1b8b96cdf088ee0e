package com.pelveto.pelveto.translationService;

import android.util.Log;

import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.tools.FileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user requested a certain behaviour of the service. This object 
 * remembers the preferences
 */
public class TranslationMode
{

    /**
     * The name of the config file, which is stored internally 
     */
    public static final String FILENAME = "translation_mode.json";
    
    /**
     * Has no flags and no translation language, so getShouldDisplayTranslations is false for it.
     */
    public static final TranslationMode OFF = new TranslationMode();
    
    /**
     * The character set for reading the translation mode
     */
    public static final String CHARSET = "UTF-8";
    
    /**
     * Defines some flag
     */
    private static final int
        // No flags
        NONE                      = 0,
        // Parameter 'translationLanguage' stores the 'to foreign language' 
        TO_FOREIGN_LANGUAGE       = 0x0002,
        // Translate FROM foreign language
        FROM_FOREIGN_LANGUAGE     = 0x0001,
        // All flags
        ALL                       = -1;

    /**
     * The translation target language 
     */
    private final String translationLanguage;
    
    /**
     * The language pair we store translations for
     */
    private final String languagePair;

    /**
     * Current languages used for translation
     */
    private final Set<String> usedLanguagePairs;
    
    /**
     * The search paths we want to translate. 
     */
    private final String[] searchPaths;
    /**
     * Translation user settings
     */
    private final int flags;
    
    /**
     * When was this object created?
     */
    private final long creationTime;
    
    /**
     * Default constructor for creating a TranslationMode object representing
     * the OFF TranslationMode.
     */
    public TranslationMode() 
    {
        flags               = NONE;
        translationLanguage = null;
        languagePair        = null;
        usedLanguagePairs   = null;
        searchPaths         = null;
        // Every constructor stamps the current time; updated compares it with the file's
        // modification time.
        creationTime        = System.currentTimeMillis();
    }

    /**
     * Shares the unmodifiable set and the same searchPaths array instance as the source. Only the
     * creation time is new.
     */
    protected TranslationMode(TranslationMode inMode)
    {
        flags               = inMode.getFlags();
        translationLanguage = inMode.getTranslationLanguage();
        languagePair        = inMode.getLanguagePair();
        usedLanguagePairs   = inMode.getUsedLanguagePairs();
        searchPaths         = inMode.getSearchPaths();
        creationTime        = System.currentTimeMillis();
    }
    
    /**
     * Constructor
     * @param inShowsFromForeignLanguage Shall the GUI show translations FROM a foreign language
     *        to the given language
     * @param inLanguage The translation target language.
     * @param inLanguagePair The language pair we actually translate for
     * @param inUsedLanguages The languages currently used for translating
     * @param inSearchPaths The paths the user wants to learn the translation for
     */
    public TranslationMode(
        boolean              inShowsFromForeignLanguage,        
        String               inLanguage, 
        String               inLanguagePair,
        Collection<String>   inUsedLanguages,
        String[]             inSearchPaths)
    {
        flags               = inShowsFromForeignLanguage ? FROM_FOREIGN_LANGUAGE : NONE;
        translationLanguage = inLanguage == null ? null : inLanguage.toLowerCase();
        // Only a 4-character pair is kept, lowercased ("DEEN" becomes "deen"); anything else falls
        // back to the current dictionary.
        languagePair        = inLanguagePair != null && inLanguagePair.length() == 4 
            ? inLanguagePair.toLowerCase()
            : AppSettings.getCurrentDictionary();
        // The set is copied, so duplicates collapse and the caller cannot change it afterwards.
        usedLanguagePairs   = inUsedLanguages != null 
            ? Collections.unmodifiableSet(new HashSet<String>(inUsedLanguages))
            : null;
        // The caller's array is kept as is, so later changes to it show through getSearchPaths.
        searchPaths         = inSearchPaths;
        creationTime        = System.currentTimeMillis();
    }

    /**
     * Constructor from JSON object
     */
    protected TranslationMode(JSONObject inObject)
    {
        String     thePair  = inObject.optString("languagePair", null);
        JSONArray  theArray = inObject.optJSONArray("usedLanguagePairs");

        // A missing "flags" entry means no flags, i.e. FROM foreign language is off.
        flags               = inObject.optInt("flags", NONE);
        translationLanguage = inObject.optString("translationLanguage", null);
        // Same 4-character rule as the public constructor, so stored pairs of other lengths are
        // replaced by the current dictionary.
        languagePair        = thePair != null && thePair.length() == 4
            ? thePair.toLowerCase() 
            : AppSettings.getCurrentDictionary();

        if (theArray == null) 
        {
            usedLanguagePairs = null;
        }
        else
        {
            Set<String>  thePairs = new HashSet<String>();
            
            // A list keeps the array order, while a set drops repeated pairs.
            addArrayToCollection(theArray, thePairs);
            
            usedLanguagePairs = Collections.unmodifiableSet(thePairs);
        }
        
        // Path array
        theArray = inObject.optJSONArray("searchPaths");

        if (theArray == null)
        {
            searchPaths = null;
        }
        else
        {
            List<String>   theSearchPaths = new ArrayList<String>();

            addArrayToCollection(theArray, theSearchPaths);
        
            searchPaths = theSearchPaths.toArray(new String[theSearchPaths.size()]);
        }
        
        creationTime = System.currentTimeMillis();
    }
    
    private void addArrayToCollection(JSONArray inArray, Collection<String> inCollection)
    {
        for (int theIndex = 0; theIndex < inArray.length(); theIndex++)
        {
            String  theString = inArray.optString(theIndex);
            
            if (theString != null)
            {
                inCollection.add(theString);
            }
        }
    }
    
    /**
     * Reads a translation mode from a data stream. 
     * @param inoutStream The data stream
     * @param inClose Whether the stream is closed afterwards
     * @throws Exception 
     */
    public static TranslationMode read(
        InputStream   inoutStream,
        boolean       inClose) throws Exception
    {
        try
        {
            String               theData   = FileSystem.readFile(inoutStream, CHARSET);
            
            return new TranslationMode(new JSONObject(theData));
        }
        finally
        {
            // Runs even when reading or parsing throws, so an owned stream is always released.
            if (inClose)
            {
                inoutStream.close();
            }
        }
    }
    
    public TranslationMode copy()
    {
        return new TranslationMode(this);
    }
    
    /**
     * Read a translation mode from file, falling back to the given default
     */
    public static TranslationMode read(File inFile, TranslationMode inDefault) 
    {
        TranslationMode   theMode = inDefault;
        
        // A missing file or a parse failure both yield the given default; failures are only
        // logged.
        if (inFile.exists()) 
        {
            try
            {
                // The stream is closed by read because inClose is true.
                theMode = read(new FileInputStream(inFile), true);
            }
            catch (Exception anException)
            {
                Log.e("TranslationMode", anException.getMessage(), anException);
            }
        }
        
        return theMode;
    }
    
    /**
     * Should the app show translations at all?
     */
    public boolean getShouldDisplayTranslations()
    {
        return getShowsFromForeignLanguage() || getShowsToForeignLanguage(); 
    }
    
    protected int getFlags()
    {
        return flags;
    }
    
    /**
     * Should the translations be read FROM foreign language?
     */
    public boolean getShowsFromForeignLanguage()
    {
        return (getFlags() & FROM_FOREIGN_LANGUAGE) != 0;
    }
    
    public boolean getShowsToForeignLanguage()
    {
        // Derived from the language being set, not from a flag bit.
        return getTranslationLanguage() != null;
    }
    
    /**
     * What is the target language?
     */
    public String getTranslationLanguage()
    {
        return translationLanguage;
    }
    
    /**
     * Returns the two letter language pair LL1LL2
     */
    public String getLanguagePair()
    {
        return languagePair;
    }
    
    public Set<String> getUsedLanguagePairs()
    {
        return usedLanguagePairs;
    }
    
    public String[] getSearchPaths()
    {
        return searchPaths;
    }
    
    /**
     * Returns the time this object was created.
     */
    public long getCreationTime()
    {
        return creationTime;
    }
    
    /**
     * Write to a stream
     */
    public void write(
        OutputStream     inoutStream, 
        boolean          inClose) throws Exception
    {
        try
        {
            Writer                theWriter   = new OutputStreamWriter(inoutStream, CHARSET);
            boolean               theFlag     = getShowsToForeignLanguage();
            // The TO_FOREIGN_LANGUAGE bit is only written, never read back; on reading,
            // getShowsToForeignLanguage still depends on translationLanguage alone. Example: FROM
            // shown plus language "de" gives 0x0001 | 0x0002 = 3.
            int                   theFlags    = getFlags() | (theFlag ? TO_FOREIGN_LANGUAGE : NONE);
            JSONObject            theObject   = new JSONObject();
            Set<String>           thePairs    = getUsedLanguagePairs();
            String[]              thePaths    = getSearchPaths();
        
            theObject.put("flags", theFlags);
            // putOpt omits null values, and read gets them back as null through the optString
            // default. This keeps the OFF state round-tripping.
            theObject.putOpt("translationLanguage", getTranslationLanguage());
            theObject.putOpt("languagePair", getLanguagePair());
        
            if (thePairs != null)
            {
                JSONArray  theArray = new JSONArray(thePairs);
            
                theObject.put("usedLanguagePairs", theArray);
            }
        
            if (thePaths != null)
            {
                JSONArray  theArray = new JSONArray(Arrays.asList(thePaths));
            
                theObject.put("searchPaths", theArray);
            }
            
            theWriter.write(theObject.toString());
            // OutputStreamWriter buffers, so without this flush the JSON may never reach the
            // stream. The writer itself is never closed; only the stream is, and only when asked.
            theWriter.flush();
        }
        finally
        {
            if (inClose)
            {
                inoutStream.close();
            }
        }
    }
    
    /**
     * Writes itself to file
     */
    public boolean write(File inFile)
    {
        boolean  succeeded = true;
        
        try
        {
            FileOutputStream  theStream = new FileOutputStream(inFile);
        
            write(theStream, true);
        }
        catch (Exception anException)
        {
            Log.e("TranslationMode", anException.getMessage(), anException);
            // Any failure, including failing to open the file, is reported only through this
            // return value.
            succeeded = false;
        }
        
        return succeeded;
    }
    
    /**
     * Reads itself from file if the file changed after this object was created,
     * but returns itself otherwise or if the file is not valid
     */
    public TranslationMode updated(File inFile)
    {
        long                 theTime = inFile.lastModified();
        
        // lastModified is 0 for a missing file, so this object is kept. A successful reread gets a
        // fresh creation time, so the file is read again only after it changes again. A failed
        // read returns this.
        return getCreationTime() < theTime ? read(inFile, this) : this;
    }

}
