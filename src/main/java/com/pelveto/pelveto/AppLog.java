/*
 * Keeps a small key-value log of the app's recent steps in SharedPreferences. initialize() must
 * run first: it copies what the previous run stored into mPrevAppLog, then clears storage, so each
 * run starts empty while the prior run's entries stay readable. Until then, writes are dropped and
 * getAppLog() returns null.
 */
package com.pelveto.pelveto;

import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppLog {

    public static final String TAG = "AppLog";

    private static class Holder {
        /**
         * Created on the first getInstance() call; the JVM's class initialization makes that
         * creation happen once even across threads.
         */
        private static final AppLog INSTANCE = new AppLog();
    }

    public static AppLog getInstance() {
        return Holder.INSTANCE;
    }

    private SharedPreferences mStorage;
    /**
     * Writes seen so far per key, while mLogCounter numbers writes across all keys; both start
     * over with each process.
     */
    private HashMap<String, Integer> mCounters = new HashMap<String, Integer>();
    private int mLogCounter = 0;
    private Map mPrevAppLog = null;

    // private constructor for singleton pattern
    private AppLog() {
    }

    public void initialize(SharedPreferences inStorage) {
        mStorage = inStorage;
        // The snapshot is copied before clear(), so the previous run's entries outlive the wipe
        // below.
        mPrevAppLog = new HashMap(mStorage.getAll());
        SharedPreferences.Editor theEditor = mStorage.edit();
        theEditor.clear();
        theEditor.commit();
        PelvetoApplication.DebugLog(TAG, "AppLog.init");
    }

    public Map getPrevAppLog() {
        return mPrevAppLog;
    }

    public Map getAppLog() {
        return (mStorage != null) ? mStorage.getAll() : null;
    }

    public void setLogValue(String inKey, String inValue) {
        setLogValue(inKey, inValue, true);
    }

    public void setLogValueAsync(String inKey, String inValue) {
        setLogValue(inKey, inValue, false);
    }

    private void setLogValue(String inKey, String inValue, boolean inDoCommit) {
        if (mStorage != null) {
            synchronized (this) {
                Integer theOldCounter = mCounters.get(inKey);
                // The third write overall that is the second for key "x" stores "(2,2,<epoch
                // seconds>) value", since %ts prints a Date as seconds since the epoch.
                Integer theCounter = theOldCounter == null ? 1 : theOldCounter + 1;
                mCounters.put(inKey, theCounter);
                int theEntryNr = mLogCounter++;
                SharedPreferences.Editor theEditor = mStorage.edit();
                Date now = new Date();
                inValue = String.format("(%d,%d,%ts) %s", theEntryNr, theCounter, now, inValue);
                PelvetoApplication.DebugLog(TAG, String.format("AppLog.setLogValue: %s = %s", inKey, inValue));
                theEditor.putString(inKey, inValue);
                if (inDoCommit) {
                    theEditor.commit();
                } else {
                    // apply() writes in the background without blocking; commit() above waits
                    // until the write is done.
                    theEditor.apply();
                }
            }
        }
    }

    public void commit() {
        if (mStorage != null) {
            SharedPreferences.Editor theEditor = mStorage.edit();
            theEditor.commit();
        }
    }
}
