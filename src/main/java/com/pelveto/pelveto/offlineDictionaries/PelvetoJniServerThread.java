/*
 * Runs a single background worker thread that keeps the native dictionary server in line with the
 * dictionary the app wants served. start records a target language pair, and updateServerState
 * records the status that PelvetoJni.onServerStatusChanged reports for the native server. Both
 * write into the shared serverState monitor and wake the worker. On each pass the worker compares
 * the target with the reported state and chooses to stop, start or wait. Starting builds a long
 * command line, registers the filesets of both languages with PelvetoJni, and then calls the
 * native startServer.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.os.Build;
import android.util.Log;

import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.FileInformation;
import com.pelveto.pelveto.configurations.LanguageConfiguration;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.tools.FileSystem;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class provides start/stop capabilities for the C++ dictionary server.
 */
public class PelvetoJniServerThread {

    public final static String TAG = "PelvetoJniServerThread";

    /**
     * Created and replaced only while holding workerLock, so two concurrent start calls cannot
     * launch two workers.
     */
    private static Worker worker;
    /**
     * Used as the monitor for its own fields and for Worker.mTargetDictionary, and as the
     * wait/notify object that wakes the worker loop.
     */
    private final static ServerState serverState = new ServerState();

    /**
     * Always taken before serverState, both in start (through setTargetDictionary) and in
     * updateServerState, so the two locks are acquired in one consistent order.
     */
    private static Object workerLock = new Object();

    /**
     * The worker's decision for one pass of its loop; WAIT is the default when nothing needs to
     * change.
     */
    enum Action {
        STOP,
        START,
        WAIT
    }


    /**
     * The last status reported for the native server. Before any report, mStatusCode is 0, which
     * equals STATUS_CODE_STOPPED, and mDictionary is null.
     */
    private static class ServerState {
        public String mDictionary;
        public int mStatusCode;
    }

    private static class Worker extends Thread {
        /**
         * Read and written only under the serverState lock; an empty or null value means no
         * dictionary should be served.
         */
        String mTargetDictionary;

        Worker() {
            // This runs on the thread that calls start, not on the new worker thread.
            ErrorReporting.getInstance().initUncaughtExceptionHandler();
        }

        @Override
        public synchronized void run() {
            // The loop never exits normally; it returns only when picking a free port fails, after
            // which start creates a new worker.
            for (; ; ) {
                Action theAction = Action.WAIT;
                String theTargetDict;
                synchronized (serverState) {
                    theTargetDict = mTargetDictionary;
                    // Example: the server reports RUNNING with one pair and the target is another
                    // pair, so the result is STOP. Once a STOPPED status is reported, the next
                    // pass sees a non-running state and chooses START.
                    if (theTargetDict != null && !theTargetDict.isEmpty()) {
                        if (serverState.mStatusCode == PelvetoJni.STATUS_CODE_RUNNING) {
                            // mDictionary is never null here, because a RUNNING status can only
                            // come through updateServerState, which replaces null with an empty
                            // string.
                            if (!serverState.mDictionary.equalsIgnoreCase(theTargetDict)) {
                                theAction = Action.STOP;
                            }
                        } else if (serverState.mStatusCode != PelvetoJni.STATUS_CODE_INITIALIZING) {
                            // A failed start for this same dictionary leaves the action as WAIT,
                            // so the worker does not retry until the target or the status changes.
                            if (serverState.mStatusCode == PelvetoJni.STATUS_CODE_STOPPED_WITH_ERROR &&
                                    serverState.mDictionary.equalsIgnoreCase(theTargetDict)) {
                                // This means we tried to start the server before, but it didn't. So try not to loop
                                Log.e("VocabyServer", "Starting server failed. Don't try again.");
                            } else {
                                theAction = Action.START;
                            }
                        }
                    } else if (serverState.mStatusCode == PelvetoJni.STATUS_CODE_RUNNING) {
                        // With no target set, a running server is stopped.
                        theAction = Action.STOP;
                    }
                    try {
                        if (theAction == Action.WAIT) {
                            // Waits only when nothing needs doing, and releases the lock while
                            // waiting. setTargetDictionary and updateServerState call notifyAll to
                            // wake it, and the decision is then made again from the fresh state.
                            serverState.wait();
                        }
                    } catch (InterruptedException e) {
                        // After an interrupt the loop simply re-evaluates the state.
                        e.printStackTrace();
                    }
                }
                // Both actions run after the lock is released, so start and updateServerState can
                // take it while the native calls are in progress.
                if (theAction == Action.STOP) {
                    // Stopping goes through the same path as starting, with an empty command and
                    // an empty language pair.
                    startVocabyServer("", "");
                } else if (theAction == Action.START) {
                    Integer thePort = AppSettings.getOfflinePort();

                    // A stored port of zero or less means none has been chosen yet.
                    if (thePort <= 0) {
                        // No port given, so pick a free port
                        try {
                            // Binding to port 0 lets the system pick a free port. The socket is
                            // closed straight away so the native server can bind that port later.
                            ServerSocket theSocket = new ServerSocket(0);
                            thePort = theSocket.getLocalPort();
                            theSocket.close();
                        } catch (IOException theE) {
                            PelvetoApplication.printStackTrace(theE);
                            return;
                        }
                        if (AppSettings.getDebugModeEnabled()) {
                            MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), "Server starting on Port "
                                    + thePort);
                        }
                        // The port is saved, so later starts reuse it instead of picking a new
                        // one.
                        AppSettings.setOfflinePort(thePort);
                    }

                    if (AppSettings.getDebugModeEnabled()) {
                        MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), "Starting vocabyService "
                                + theTargetDict);
                    }

                    String theCommand = prepareCommand(thePort, theTargetDict);
                    startVocabyServer(theCommand, theTargetDict);
                }
            }
        }

        /**
         * Called with the serverState lock held, so the new target and the wake-up happen
         * together, and a waiting worker cannot miss the change.
         */
        public void setTargetDictionary(String inTargetDictionary) {
            synchronized (serverState) {
                mTargetDictionary = inTargetDictionary;
                serverState.notifyAll();
            }
        }
    }

    public static void start(String inLanguagePair) {
        // getLibsLoaded is false when any native library failed to load, and in that case no
        // worker is created.
        if (PelvetoJni.getLibsLoaded() && !PelvetoApplication.isBlockedWhileUnzipping()) {
            synchronized (workerLock) {
                // A worker that has returned (for example, after the port lookup failed) is no
                // longer alive, so a new one replaces it.
                if (worker == null || !worker.isAlive()) {
                    worker = new Worker();
                    worker.start();
                }
                // A null pair becomes an empty target, which the worker treats as a request to
                // stop a running server.
                worker.setTargetDictionary(inLanguagePair == null ? "" : inLanguagePair);
            }
        } else if (AppSettings.getDebugModeEnabled()) {
            // Reports the device architecture and ABIs, to show why the libraries might be
            // missing.
            String theMessage = String.format("Won't try to start Server (lib not loaded for %s(%s / %s))",
                    System.getProperty("os.arch"), Build.CPU_ABI, Build.CPU_ABI2);
            MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), theMessage);
        }
    }

    public static void updateServerState(String inDict, int inStatusCode) {
        synchronized (workerLock) {
            synchronized (serverState) {
                // Null is stored as an empty string so that the worker's equalsIgnoreCase calls on
                // mDictionary never see null.
                serverState.mDictionary = inDict != null ? inDict : "";
                serverState.mStatusCode = inStatusCode;
                serverState.notifyAll();
            }
        }
    }

    /**
     * Creates the command for the server to start a given dictionary.
     *
     * @param inLangPair the language pair of the dictionary to serve
     */
    private static String prepareCommand(Integer inPort, String inLangPair) {
        // Every resource path in the command is built under the app's internal path, in its
        // staticResources folder.
        FileSystem myFS = new FileSystem(PelvetoApplication.getAppContext());
        String myPath = myFS.getInternalPath(null, false).getAbsolutePath();
        String myStaticResourcesPath = myPath + "/" + "staticResources";
        OfflineDictionaryManager myOfflineDictionaryManager = OfflineDictionaryManager.getInstance();
        String myDataPath = myOfflineDictionaryManager.getDictionaryPath(inLangPair, false).getAbsolutePath();
        // The probabilities path is built from the literal name "%@" rather than from the language
        // pair.
        final String theProbabilitiesPath = myOfflineDictionaryManager.getDictionaryPath("%@", false).getAbsolutePath();

        final String myLibRevision = PelvetoApplication.getAppRevision();
        final String myWebserver_ResourcesPath = myStaticResourcesPath + "/" + "webserverResources";
        final String myRepository_DataPath = myStaticResourcesPath + "/" + "vocabyData";

        final String myWebserverHtdocsPath = myStaticResourcesPath + "/" + "htdocs";
        String myInterfaceLanguage = Locale.getDefault().getLanguage();
        // The code indexes elements 0 and 1 of the split result, so inLangPair must split into at
        // least two locales.
        final String[] lngs = PelvetoConfiguration.splitLanguagePairLocales(inLangPair);
        // Both language URL parts come from the "en" language configuration, whatever the
        // interface language is.
        final LanguageConfiguration thelangConf =  PelvetoConfiguration.getLanguageConfiguration("en");
        final String myLanguage1 = thelangConf.getURLParts().get(lngs[0]);
        final String myLanguage2 = thelangConf.getURLParts().get(lngs[1]);
        final Map<String, String> theConfigMap = myOfflineDictionaryManager.getDictionaryConfigData(inLangPair);
        String theEncoding = "utf-8";
        // The encoding defaults to utf-8 and is replaced only when the dictionary's config data
        // has an "encoding" entry.
        if (theConfigMap.containsKey("encoding")) {
            theEncoding = theConfigMap.get("encoding");
        }

        // Arguments are joined with single spaces and are not quoted.
        final String theCommand = myPath + "/pelveto"
            + " Webserver"
            + " --use-autocompletion-index=1"
            + " --config-file=0"
            + " --language2=" + myLanguage2
            + " --language1=" + myLanguage1
            + " --svn-revision=" + myLibRevision
            + " --data-path=" + myDataPath
            + " --webserver-resources-path=" + myWebserver_ResourcesPath
            + " --repository-data-path=" + myRepository_DataPath
            + " --interface-language=" + myInterfaceLanguage
            + " --port=" + inPort
            + " --webserver-htdocs-path=" + myWebserverHtdocsPath
            + " --mobileSSDWordProb=1 --probabilities-path=" + theProbabilitiesPath
            + " --webserver-only-rel-static-content-urls=1"
            + " --webserver-force-app-domain=1"
            + " --load-editorial-sentences=0"
            + " --auto-completion=full"
            + " --serverConfig=undefined"
            + " --dictentry-folder-name=dictentries"
            + " --bitext-folder-name=bitexts"
            + " --interactive-stemming-test=0"
            + " --L5=1"
            + " --without-word-probabilities=0"
            + " --min-memory=1"
            + " --footer-overlay-max-shown=40"
            + " --disable-watchdog=1"
            + " --adlogging-sample=3"
            + " --allow-cdn=0"
            + " --crowdsource2-show-wordalignment-candidates=1"
            + " --support-editorial-system=0"
            + " --crowdsource2-auxiliary-dict=deutsch-englisch"
            + " --dont-read-valid-urls=0"
            + " --quick-and-dirty=0"
            + " --warning-sign-bound=0.65"
            + " --crowdsource2-learn3-phase-entries=1000"
            + " --disableuserdb=0"
            + " --editorial=0"
            + " --advertise-beta=0"
            + " --texts-update-interval=1000000000"
            + " --loginRequired=0"
            + " --shutdownManager="
            + " --group-inflection-tables-by-word=0"
            + " --load-candidate-dicts=0"
            + " --without-geolocation=1"
            + " --without-dictionary=0"
            + " --kytea-models=20"
            + " --allow-fake-ips=0"
            + " --cdn-revision="
            + " --disable-fuzzy-autocomplete=1"
            + " --without-wordalignments=0"
            + " --minimum-predicted-quality=0.25"
            + " --crowdsource2-max-candidates=60"
            + " --inflection-with-bayesian-net=1"
            + " --use-ssd=0"
            + " --without-wordtypeinfo=0"
            + " --testResultTerms=0"
            + " --without-inflection-tables=1"
            + " --load-all-bitexts=1"
            + " --use-bitext-index=1"
            + " --questionMaxDontKnowVotes=3"
            + " --questionMaxShowsPerDay=5"
            + " --crowdsource2-learn1-phase-entries=100"
            + " --disable-robots-filter=0"
            + " --use-old-search-index=0"
            + " --questionMinQueries=100"
            + " --disable-app-domain-checks=1"
            + " --crowdsource2-learn2-phase-entries=300"
            + " --closed-beta=0"
            + " --spell-dict-size=0"
            + " --max-Google-Terms-Lang2=0"
            + " --dont-use-bloom-filters=1"
            + " --addPhraseMinPercent=0.6"
            + " --questionDontKnowDelayHours=48"
            + " --report-javascript-errors=0"
            + " --addPhraseMaxDictEntries=1"
            + " --addPhraseMinPerfectResults=5"
            + " --crowdsource2-max-candidates-other-type=5"
            + " --max-Google-Terms-Lang1=0"
            + " --addPhraseMinQueries=50"
            + " --encoding=" + theEncoding
            ;
        Log.i("VocabyServer", "Command line '" + theCommand + "'");
        return theCommand;
    }

    private static void startVocabyServer(final String inCommand, final String inLangPair) {
        try {
            // 1. Init filesets
            final PelvetoJni theJni = PelvetoJni.getInstance();
            final String[] theLanguages = PelvetoConfiguration.splitLanguagePairLocales(inLangPair);
            Set<String> theCodes = new HashSet<>();
            OfflineDictionaryManager theDictionaryManager = OfflineDictionaryManager.getInstance();
            // The filesets of both languages are merged by code, so a fileset shared by the two
            // languages is initialized only once per call.
            for (String theLanguage: theLanguages)
            {
                FileInformation theLanguageInformation = DictionaryConfiguration.getLanguageInformation(theLanguage);
                if (theLanguageInformation != null)
                {
                    for (FileInformation theFileset: theLanguageInformation.getFileSets())
                    {
                        String theCode = theFileset.getCode();
                        if (!theCodes.contains(theCode))
                        {
                            theCodes.add(theCode);
                            File thePath = theDictionaryManager.getDictionaryPath(theCode, false);
                            // Each fileset is registered before startServer, because the native
                            // server is started only after this loop.
                            theJni.initializeFileset(theCode, thePath.getAbsolutePath());
                        }
                    }
                }
            }

            Log.i(TAG, String.format("startVocabyServer(%s, %s)", inCommand, inLangPair));
            // The status change from this call reaches the worker only through
            // onServerStatusChanged and updateServerState.
            theJni.startServer(inCommand, inLangPair);
        } catch (Throwable theE) {
            Log.e("VocabyServer", "Failed to start server!");
            if (AppSettings.getDebugModeEnabled()) {
                MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), "Failed to start server!");
            }

            // Any failure, including one during fileset setup, is recorded as STOPPED_WITH_ERROR
            // for this pair. The worker loop reads that status and does not retry the same pair.
            updateServerState(inLangPair, PelvetoJni.STATUS_CODE_STOPPED_WITH_ERROR);
        }

    }


}
