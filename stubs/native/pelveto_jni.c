/*
 * Stand-in for the app's native dictionary engine (its C++ dictionary web server is not in this
 * repository): the native methods of com.pelveto.pelveto.offlineDictionaries.PelvetoJni.
 * startServer and stopServer report the new server status through the Java callback
 * PelvetoJni.onServerStatusChanged before they return (0 stopped, 1 initializing, 2 running), as
 * PelvetoJniServerThread's worker waits for; no HTTP server is started. The signal handler writes
 * the crash log that natFetchAndClearCrashLog hands over on the next start.
 */
#include <jni.h>

#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* The app revision (versionCode) this engine is built for; the settings screens compare it. */
#define SERVER_REVISION "21655"

#if defined(__aarch64__)
#define SERVER_ABI "arm64-v8a"
#elif defined(__arm__)
#define SERVER_ABI "armeabi-v7a"
#elif defined(__x86_64__)
#define SERVER_ABI "x86_64"
#elif defined(__i386__)
#define SERVER_ABI "x86"
#else
#define SERVER_ABI "unknown"
#endif

static int debugMode = 0;
static char crashLogPath[4096];
static char runningPair[64];
static pthread_mutex_t pairLock = PTHREAD_MUTEX_INITIALIZER;

#define TRACE(...) do { if (debugMode) { fprintf(stderr, "pelvetoJNI: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

/* Calls PelvetoJni.onServerStatusChanged(inPair, inStatus); a Java exception stays pending. */
static void reportStatus(JNIEnv *env, jclass inClass, const char *inPair, int inStatus)
{
    jmethodID theMethod = (*env)->GetStaticMethodID(env, inClass, "onServerStatusChanged", "(Ljava/lang/String;I)V");
    jstring thePair;

    if (theMethod == NULL)
        return;
    thePair = (*env)->NewStringUTF(env, inPair);
    if (thePair == NULL)
        return;
    TRACE("status %d (%s)", inStatus, inPair);
    (*env)->CallStaticVoidMethod(env, inClass, theMethod, thePair, (jint) inStatus);
    (*env)->DeleteLocalRef(env, thePair);
}

static void setRunningPair(const char *inPair)
{
    pthread_mutex_lock(&pairLock);
    snprintf(runningPair, sizeof(runningPair), "%s", inPair);
    pthread_mutex_unlock(&pairLock);
}

JNIEXPORT jstring JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_getServerRevision(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, SERVER_REVISION);
}

/* The engine's log goes to the app log through PelvetoJni.setLogValue. */
JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_initLogging(JNIEnv *env, jclass cls)
{
    jmethodID theMethod = (*env)->GetStaticMethodID(env, cls, "setLogValue", "(Ljava/lang/String;Ljava/lang/String;)V");
    jstring theKey, theValue;

    if (theMethod == NULL)
        return;
    theKey = (*env)->NewStringUTF(env, "JNIServer");
    theValue = (*env)->NewStringUTF(env, SERVER_REVISION " " SERVER_ABI);
    if (theKey != NULL && theValue != NULL)
        (*env)->CallStaticVoidMethod(env, cls, theMethod, theKey, theValue);
}

JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_natSetDebugMode(JNIEnv *env, jclass cls, jboolean inDebugMode)
{
    (void) env;
    (void) cls;
    debugMode = inDebugMode ? 1 : 0;
    TRACE("debug mode on");
}

JNIEXPORT jstring JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_natGetServerABI(JNIEnv *env, jclass cls)
{
    (void) cls;
    return (*env)->NewStringUTF(env, SERVER_ABI);
}

/* Writes the crash log ("signal <number>") and ends the process with the signal's default action. */
static void onSignal(int inSignal)
{
    char theText[24] = "signal ";
    char theDigits[12];
    int theLength = 7, theCount = 0, theValue = inSignal;
    int theFile = open(crashLogPath, O_WRONLY | O_CREAT | O_TRUNC, 0600);

    if (theFile >= 0) {
        do {
            theDigits[theCount++] = (char) ('0' + theValue % 10);
            theValue /= 10;
        } while (theValue > 0);
        while (theCount > 0)
            theText[theLength++] = theDigits[--theCount];
        theText[theLength++] = '\n';
        ssize_t theWritten = write(theFile, theText, (size_t) theLength);
        (void) theWritten;
        close(theFile);
    }
    raise(inSignal);
}

/*
 * Only SIGABRT is caught: the Java VM this runs in uses SIGSEGV, SIGBUS, SIGFPE and SIGILL itself
 * and must keep its own handlers for them.
 */
JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_natInstallSignalHandlers(JNIEnv *env, jclass cls, jstring inDataPath)
{
    const char *thePath;
    struct sigaction theAction;

    (void) cls;
    if (inDataPath == NULL)
        return;
    thePath = (*env)->GetStringUTFChars(env, inDataPath, NULL);
    if (thePath == NULL)
        return;
    snprintf(crashLogPath, sizeof(crashLogPath), "%s", thePath);
    (*env)->ReleaseStringUTFChars(env, inDataPath, thePath);

    memset(&theAction, 0, sizeof(theAction));
    theAction.sa_handler = onSignal;
    theAction.sa_flags = SA_RESETHAND;
    sigemptyset(&theAction.sa_mask);
    sigaction(SIGABRT, &theAction, NULL);
}

/* Returns the crash log written by the signal handler and deletes it; "" when there is none. */
JNIEXPORT jstring JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_natFetchAndClearCrashLog(JNIEnv *env, jclass cls, jstring inDataPath)
{
    const char *thePath;
    FILE *theFile;
    char *theText = NULL;
    size_t theLength = 0, theCapacity = 0, theRead;
    jstring theResult;

    (void) cls;
    if (inDataPath == NULL)
        return (*env)->NewStringUTF(env, "");
    thePath = (*env)->GetStringUTFChars(env, inDataPath, NULL);
    if (thePath == NULL)
        return NULL;
    theFile = fopen(thePath, "rb");
    if (theFile != NULL) {
        do {
            if (theLength + 1024 + 1 > theCapacity) {
                char *theBigger = realloc(theText, theCapacity + 4096);
                if (theBigger == NULL)
                    break;
                theText = theBigger;
                theCapacity += 4096;
            }
            theRead = fread(theText + theLength, 1, 1024, theFile);
            theLength += theRead;
        } while (theRead > 0);
        fclose(theFile);
        unlink(thePath);
    }
    (*env)->ReleaseStringUTFChars(env, inDataPath, thePath);
    if (theText != NULL)
        theText[theLength] = '\0';
    theResult = (*env)->NewStringUTF(env, theText != NULL ? theText : "");
    free(theText);
    return theResult;
}

/* A fileset is usable when its folder exists. */
JNIEXPORT jboolean JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_initializeFileset(JNIEnv *env, jobject thiz, jstring inFilesetName, jstring inFolderPath)
{
    const char *thePath;
    struct stat theStat;
    jboolean theResult;

    (void) thiz;
    (void) inFilesetName;
    if (inFolderPath == NULL)
        return JNI_FALSE;
    thePath = (*env)->GetStringUTFChars(env, inFolderPath, NULL);
    if (thePath == NULL)
        return JNI_FALSE;
    theResult = (stat(thePath, &theStat) == 0 && S_ISDIR(theStat.st_mode)) ? JNI_TRUE : JNI_FALSE;
    TRACE("initializeFileset(%s) -> %d", thePath, theResult);
    (*env)->ReleaseStringUTFChars(env, inFolderPath, thePath);
    return theResult;
}

/* Nothing is held per fileset. */
JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_releaseFileset(JNIEnv *env, jobject thiz, jstring inLangPair, jstring inFilesetName)
{
    (void) env;
    (void) thiz;
    (void) inLangPair;
    (void) inFilesetName;
}

/* An empty command stops the server (status 0); any other command starts it for the pair (1, then 2). */
JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_startServer(JNIEnv *env, jobject thiz, jstring inCommand, jstring inLangPair)
{
    jclass theClass = (*env)->GetObjectClass(env, thiz);
    const char *theCommand = inCommand != NULL ? (*env)->GetStringUTFChars(env, inCommand, NULL) : NULL;
    const char *thePair = inLangPair != NULL ? (*env)->GetStringUTFChars(env, inLangPair, NULL) : NULL;
    const char *thePairText = thePair != NULL ? thePair : "";

    if (theCommand == NULL || theCommand[0] == '\0') {
        setRunningPair("");
        reportStatus(env, theClass, thePairText, 0);
    } else {
        reportStatus(env, theClass, thePairText, 1);
        if (!(*env)->ExceptionCheck(env)) {
            setRunningPair(thePairText);
            reportStatus(env, theClass, thePairText, 2);
        }
    }
    if (theCommand != NULL)
        (*env)->ReleaseStringUTFChars(env, inCommand, theCommand);
    if (thePair != NULL)
        (*env)->ReleaseStringUTFChars(env, inLangPair, thePair);
}

JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_PelvetoJni_stopServer(JNIEnv *env, jobject thiz)
{
    char thePair[sizeof(runningPair)];

    pthread_mutex_lock(&pairLock);
    memcpy(thePair, runningPair, sizeof(thePair));
    runningPair[0] = '\0';
    pthread_mutex_unlock(&pairLock);
    reportStatus(env, (*env)->GetObjectClass(env, thiz), thePair, 0);
}
