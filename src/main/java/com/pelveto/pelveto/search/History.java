/*
 * Keeps a saved list of at most 15 queries, newest first, in one shared instance, with a movable
 * position for stepping back and forth. The constructor loads the saved JSON from AppSettings.
 * clear, saveQuery and removeItems each write the whole list and position back through saveData.
 * append puts a query at the front at once, then downloads its result page on an AsyncTask, stores
 * the bytes on that same query object and saves again. Position 0 is the newest item, and
 * getCurrent returns null whenever position lies outside the list.
 */
package com.pelveto.pelveto.search;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.httpRequests.UrlComposer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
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

public class History {
    public static final String TAG = "History";

    /**
     * Only saveQuery enforces this cap; loadData adds every stored item without trimming.
     */
    private static final int MAXIMUM_SIZE = 15;

    /**
     * Keys of the JSON object that saveData writes and loadData reads; renaming them makes
     * loadData find nothing in data already stored.
     */
    private static final String LIST = "list";
    private static final String POSITION = "position";

    /**
     * Built when the class is initialized, so loadData runs then, on whichever thread first
     * triggers that initialization.
     */
    private static final History instance = new History();

    /**
     * the list of items
     */
    private final List<PelvetoQuery> items = new ArrayList<>();

    /**
     * the current position of the history
     */
    private int position = 0;

    private History() {
        loadData();
    }

    public static History getInstance() {
        return instance;
    }

    public int size() {
        return items.size();
    }

    public int getPosition() {
        return position;
    }

    public synchronized void clear() {
        items.clear();
        position = 0;
        saveData();
    }

    public List<PelvetoQuery> getItems() {
        // A copy of the list, so callers cannot reorder or remove entries; the query objects
        // inside are still the same instances.
        return new ArrayList<>(this.items);
    }

    private synchronized void saveData() {
        JSONObject theData = new JSONObject();
        try {
            JSONArray theArray = new JSONArray();
            for (PelvetoQuery theQuery : this.items) {
                JSONObject theItem = theQuery.toJSON();
                // toJSON returns null when building the object fails, so such a query is left out
                // of the saved data.
                if (theItem != null) {
                    theArray.put(theItem);
                }
            }
            theData.put(LIST, theArray);
            theData.put(POSITION, this.position);
        } catch (JSONException anException) {
            PelvetoApplication.printStackTrace(anException);
        }

        // Writes whatever was built even after a JSONException, so a partly filled object can be
        // stored.
        AppSettings.saveHistoryJson(theData.toString());
        AppSettings.saveHistoryLength(this.items.size());
        PelvetoApplication.DebugLog(TAG, "saved data");
    }

    private void loadData() {
        PelvetoApplication.DebugLog(TAG, "load data");

        // The stored string must be read before clear(), because clear() calls saveData, which
        // overwrites the stored JSON with an empty list.
        String theString = AppSettings.loadHistoryJson();
        clear();

        if (theString != null) {
            try {
                JSONObject theObject = new JSONObject(theString);
                JSONArray theArray = theObject.optJSONArray(LIST);
                if (theArray != null) {
                    int theLength = theArray.length();
                    for (int i = 0; i < theLength; i++) {
                        JSONObject theData = theArray.optJSONObject(i);
                        if (theData != null) {
                            PelvetoQuery theQuery = new PelvetoQuery(theData);
                            items.add(theQuery);
                        }
                    }
                    // Position is restored only when the list array exists; otherwise it keeps the
                    // 0 set by clear(). Loaded items are written back only at the next saving
                    // change.
                    position = theObject.optInt(POSITION, 0);
                }
            } catch (JSONException anException) {
                PelvetoApplication.printStackTrace(anException);
            }
        }
    }

    public void append(PelvetoQuery inQuery, boolean inIsOnline) {
        PelvetoApplication.DebugLog(TAG, "append " + inQuery.toString() + " online: " + inIsOnline);

        // Skipped when the word is null or equals the last clipboard word from AppSettings.
        if (inQuery.getSaveInHistory()) {
            // This copy is used only to build the URL: a context-sensitive query is looked up by
            // its main query instead of its word, and the copy is flagged for history.
            PelvetoQuery theHistoryQuery = new PelvetoQuery(inQuery.isContextSensitive() ? inQuery.getMainQuery()
                    : inQuery.getWord(),
                    inQuery.getWordType(),
                    inQuery.getIsAutocomplete(),
                    inQuery.getDictionary(),
                    true);
            final String theHistoryURL = UrlComposer.getUrl(theHistoryQuery, false, !inIsOnline);

            PelvetoApplication.DebugLog(TAG, theHistoryURL);
            try {
                final URL theURL = new URL(theHistoryURL);

                // loads the result page in the background, retrying up to 5 times on I/O errors
                AsyncTask<Void, Void, Void> theTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... inParameters) {
                        sleep(50);

                        // A non-200 answer reaches this loop as an IOException, so it is retried
                        // too. The bytes go onto inQuery, which is the same object saveQuery put
                        // into items, so saveData stores them with that history entry.
                        for (int i = 0; i < 5; i++) {
                            try {
                                byte[] theBytes = loadHistoryData(theURL);
                                inQuery.setHistoryXML(theBytes);
                                saveData();
                                break;
                            } catch (IOException anException) {
                                PelvetoApplication.printStackTrace(anException);
                                sleep(2000);
                            } catch (Exception anException) {
                                PelvetoApplication.printStackTrace(anException);
                                break;
                            }
                        }

                        return null;
                    }

                    private void sleep(long inTime) {
                        try {
                            Thread.sleep(inTime);
                        } catch (InterruptedException ignored) {
                        }
                    }
                };

                inQuery.setHistoryXML(null);
                // The entry is placed and saved before the task starts, so it is in the list even
                // if every download attempt fails.
                saveQuery(inQuery);
                theTask.execute();
            } catch (MalformedURLException anException) {
                PelvetoApplication.printStackTrace(anException);
            }
        }
    }

    protected synchronized void saveQuery(PelvetoQuery inQuery) {
        List<PelvetoQuery> theItems = new ArrayList<>();

        // Any new query makes the newest item current again.
        position = 0;
        theItems.add(inQuery);
        for (PelvetoQuery theItem : items) {
            // Checked before each existing item, so the result never passes 15. Example: with 15
            // items and no duplicate, the new query plus the first 14 are kept and the oldest
            // drops out. If item 3 matches, it is skipped and all 14 others fit.
            if (theItems.size() >= MAXIMUM_SIZE) {
                break;
            }
            // Entries that differ from the new query only in word type count as duplicates and are
            // dropped, so the new query replaces them at the front.
            if (!theItem.equalsIgnoringWordType(inQuery)) {
                theItems.add(theItem);
            }
        }

        items.clear();
        items.addAll(theItems);
        saveData();
    }

    @NonNull
    private byte[] loadHistoryData(URL url) throws IOException {
        ByteArrayOutputStream theByteStream = new ByteArrayOutputStream();
        byte[] theBuffer = new byte[4096];

        HttpURLConnection theConnection = (HttpURLConnection) url.openConnection();

        // Disconnecting also closes the response stream, whether the download succeeds or throws.
        try {
            theConnection.setRequestProperty("User-Agent", AppSettings.getUserAgent());

            // Thrown as IOException so that append's retry loop treats a bad status like a network
            // error.
            if (theConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Invalid response code: " + theConnection.getResponseCode());
            }

            InputStream theStream = theConnection.getInputStream();

            int theCount = theStream.read(theBuffer);
            // read returns -1 at end of stream, which ends the loop.
            while (theCount > 0) {
                theByteStream.write(theBuffer, 0, theCount);
                theCount = theStream.read(theBuffer);
            }

            return theByteStream.toByteArray();
        } finally {
            theConnection.disconnect();
        }
    }

    public PelvetoQuery getCurrent() {
        // Position may be -1 or equal to the size after stepping past either end; both give null.
        return (getPosition() >= 0 && getPosition() < items.size() ? items.get(getPosition()) : null);
    }

    public boolean hasNext() {
        return position < items.size() - 1;
    }

    public boolean hasPrevious() {
        return position > 0;
    }

    /**
     * Moves toward older items. Example: with 3 items at position 2, hasNext is false, position
     * becomes 3 and null is returned; a later getPrevious moves back to 2.
     */
    public PelvetoQuery getNext() {
        PelvetoQuery theResult = null;
        if (hasNext()) {
            position += 1;
            theResult = getCurrent();
        } else {
            position = items.size();
        }
        PelvetoApplication.DebugLog(TAG, "getNext: " + theResult);

        return theResult;
    }

    /**
     * Moves toward newer items; stepping back from 0 leaves position at -1, from which getNext
     * returns to 0.
     */
    public PelvetoQuery getPrevious() {
        PelvetoQuery theResult = null;
        if (hasPrevious()) {
            position -= 1;
            theResult = getCurrent();
        } else {
            position = -1;
        }
        PelvetoApplication.DebugLog(TAG, "getPrevious " + theResult);

        return theResult;
    }

    /**
     * Returns the newest item without moving position, except that an empty list resets it to 0.
     */
    public PelvetoQuery getLatest() {
        PelvetoApplication.DebugLog(TAG, "getLatest");

        PelvetoQuery theResult;
        if (items.size() > 0) {
            theResult = items.get(0);
        } else {
            theResult = null;
            position = 0;
        }

        return theResult;
    }

    public PelvetoQuery getItemAtPosition(int inPosition) {
        PelvetoQuery theResult = null;

        if ((inPosition >= 0) & (inPosition < items.size())) {
            // Unlike getCurrent, this also makes the item current, so getNext and getPrevious
            // continue from here.
            position = inPosition;
            theResult = items.get(inPosition);
        }

        return theResult;
    }


    public synchronized void removeItems(Collection<PelvetoQuery> inItems) {
        // PelvetoQuery overrides hashCode but only overloads equals, so the set matches by
        // identity: only the very same instances are removed.
        Set<PelvetoQuery> theSet = new HashSet<>(inItems);
        Iterator<PelvetoQuery> theIterator = items.iterator();
        while (theIterator.hasNext()) {
            PelvetoQuery theQuery = theIterator.next();
            if (theSet.contains(theQuery)) {
                theIterator.remove();
            }
        }

        // Position is not adjusted, so after removals it can point past the end and getCurrent
        // returns null.
        saveData();
    }

    public boolean contains(PelvetoQuery inQuery) {
        // List.contains calls equals(Object), which PelvetoQuery does not override, so this is
        // true only for the very same instance.
        return items.contains(inQuery);
    }

    public PelvetoQuery find(PelvetoQuery inQuery) {
        for (PelvetoQuery theQuery : items) {
            // Here the static type picks PelvetoQuery's own equals, which compares values and
            // accepts the reversed language pair, unlike contains.
            if (theQuery.equals(inQuery)) {
                return theQuery;
            }
        }

        return null;
    }

    public void markAllItemsAsOld() {
        for (PelvetoQuery theQuery : items) {
            // Changes only memory: the flag is neither written by toJSON nor saved here, so it is
            // lost when the history is loaded again.
            theQuery.setHistoryOld(true);
        }
    }

    public List<PelvetoQuery> findRandomQueries(int inCount, String inLanguagePair) {
        List<PelvetoQuery> theResult = new ArrayList<>();
        for (PelvetoQuery theQuery : items) {
            if (theQuery.hasXML()) {
                // Exact, case-sensitive match; the reversed pair does not qualify here, and null
                // accepts every dictionary.
                if ((inLanguagePair == null) || inLanguagePair.equals(theQuery.getDictionary())) {
                    theResult.add(theQuery);
                }
            }
        }

        Collections.shuffle(theResult);

        if (inCount < theResult.size()) {
            // A view of the shuffled list. Example: 10 matches with inCount 3 give 3 random items;
            // with inCount 12 all 10 are returned in random order.
            theResult = theResult.subList(0, inCount);
        }

        return theResult;
    }
}
