/*
 * Stand-in for the copy-to-translate search of the app's native dictionary engine (not in this
 * repository): the native methods of com.pelveto.pelveto.offlineDictionaries.CopyNotificationServer.
 *
 * Data: the plain files that CopyNotificationServer copies from assets/copyNotifications/<pair>/
 * into its installation folder, looked for in the server's search paths (getSearchPaths(), in
 * order; the first file found counts) as <search path>/<pair>/<from>-<to>.tsv. Each line is
 * "headword<TAB>wordtype<TAB>translation|translation|..." (one line per meaning group); lines
 * starting with '#' and empty lines are skipped. A headword matches when it equals the search term
 * ignoring case.
 *
 * _search(term, language, translationLanguage) returns a JSON array:
 *  - per headword found, one entry, with one cluster per line of that headword
 *      {"language":<from>,"translationLanguage":<to>,"languagePair":<pair>,
 *       "clusters":[{"lemma":<headword>,"wordtype":<wordtype>,"translations":[<translation>,...]},...]}
 *    first from the foreign language into the device language for the pairs of getLanguagePairs(),
 *    then from the device language into translationLanguage for supportedLanguagePair(it);
 *  - while the translation mode shows translations from foreign languages, one {"language":<from>}
 *    per further language the term is found in through another supported pair with the device
 *    language (the app then offers that dictionary).
 * The field _data holds the native state: the data files read so far, dropped by _resetServer
 * (the installation is about to change) and freed by _deleteServer.
 */
#include <jni.h>

#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_MATCHES 64

typedef struct DataFile {
    char *path;
    char *text;
    struct DataFile *next;
} DataFile;

typedef struct {
    DataFile *files;
} Server;

typedef struct {
    char *data;
    size_t length, capacity;
} Buffer;

typedef struct {
    const char *headword, *wordtype, *translations;
    size_t headwordLength, wordtypeLength, translationsLength;
} Match;

static pthread_mutex_t serverLock = PTHREAD_MUTEX_INITIALIZER;

static void append(Buffer *ioBuffer, const char *inText, size_t inLength)
{
    if (ioBuffer->length + inLength + 1 > ioBuffer->capacity) {
        size_t theCapacity = (ioBuffer->length + inLength + 1) * 2;
        char *theData = realloc(ioBuffer->data, theCapacity);
        if (theData == NULL)
            return;
        ioBuffer->data = theData;
        ioBuffer->capacity = theCapacity;
    }
    memcpy(ioBuffer->data + ioBuffer->length, inText, inLength);
    ioBuffer->length += inLength;
    ioBuffer->data[ioBuffer->length] = '\0';
}

static void appendText(Buffer *ioBuffer, const char *inText)
{
    append(ioBuffer, inText, strlen(inText));
}

/* Appends a UTF-8 text as a JSON string; characters beyond U+FFFF become surrogate escapes. */
static void appendJSONString(Buffer *ioBuffer, const char *inText, size_t inLength)
{
    size_t i = 0;
    char theEscape[32];

    append(ioBuffer, "\"", 1);
    while (i < inLength) {
        unsigned char c = (unsigned char) inText[i];
        if (c == '"' || c == '\\') {
            theEscape[0] = '\\';
            theEscape[1] = (char) c;
            append(ioBuffer, theEscape, 2);
            i++;
        } else if (c < 0x20) {
            snprintf(theEscape, sizeof(theEscape), "\\u%04x", c);
            appendText(ioBuffer, theEscape);
            i++;
        } else if (c >= 0xf0 && i + 3 < inLength) {
            unsigned long theCode = ((c & 0x07UL) << 18) | (((unsigned char) inText[i + 1] & 0x3fUL) << 12) |
                    (((unsigned char) inText[i + 2] & 0x3fUL) << 6) | ((unsigned char) inText[i + 3] & 0x3fUL);
            theCode = (theCode - 0x10000) & 0xfffff;
            snprintf(theEscape, sizeof(theEscape), "\\u%04lx\\u%04lx", 0xd800 + (theCode >> 10), 0xdc00 + (theCode & 0x3ff));
            appendText(ioBuffer, theEscape);
            i += 4;
        } else {
            append(ioBuffer, inText + i, 1);
            i++;
        }
    }
    append(ioBuffer, "\"", 1);
}

/* Lower case of one code point for the scripts of the supported languages (Latin, Cyrillic). */
static unsigned long lowerCodePoint(unsigned long c)
{
    if ((c >= 'A' && c <= 'Z') || (c >= 0xc0 && c <= 0xde && c != 0xd7) || (c >= 0x410 && c <= 0x42f))
        return c + 0x20;
    if (c >= 0x400 && c <= 0x40f)
        return c + 0x50;
    if (c == 0x178)
        return 0xff;
    if (((c >= 0x100 && c <= 0x137) || (c >= 0x14a && c <= 0x177)) && c % 2 == 0)
        return c + 1;
    if (((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17e)) && c % 2 == 1)
        return c + 1;
    return c;
}

/* Writes the lower case of a UTF-8 text to outText (room for inLength + 1 bytes); returns its length. */
static size_t lowerText(const char *inText, size_t inLength, char *outText)
{
    size_t i = 0, theLength = 0;

    while (i < inLength) {
        unsigned char c = (unsigned char) inText[i];
        if (c >= 0xc0 && c < 0xe0 && i + 1 < inLength) {
            unsigned long theCode = lowerCodePoint(((c & 0x1fUL) << 6) | ((unsigned char) inText[i + 1] & 0x3fUL));
            outText[theLength++] = (char) (0xc0 | (theCode >> 6));
            outText[theLength++] = (char) (0x80 | (theCode & 0x3f));
            i += 2;
        } else {
            outText[theLength++] = (char) (c < 0x80 ? lowerCodePoint(c) : c);
            i++;
        }
    }
    outText[theLength] = '\0';
    return theLength;
}

static Server *getServer(JNIEnv *env, jobject thiz, int inCreate)
{
    jfieldID theField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "_data", "J");
    Server *theServer;

    if (theField == NULL)
        return NULL;
    theServer = (Server *) (intptr_t) (*env)->GetLongField(env, thiz, theField);
    if (theServer == NULL && inCreate) {
        theServer = calloc(1, sizeof(Server));
        (*env)->SetLongField(env, thiz, theField, (jlong) (intptr_t) theServer);
    }
    return theServer;
}

static void dropFiles(Server *ioServer)
{
    while (ioServer->files != NULL) {
        DataFile *theFile = ioServer->files;
        ioServer->files = theFile->next;
        free(theFile->path);
        free(theFile->text);
        free(theFile);
    }
}

/* The text of a data file, read once and then kept; NULL when the file does not exist. */
static const char *loadFile(Server *ioServer, const char *inPath)
{
    DataFile *theFile;
    FILE *theStream;
    Buffer theText = {NULL, 0, 0};
    char theChunk[4096];
    size_t theRead;

    for (theFile = ioServer->files; theFile != NULL; theFile = theFile->next)
        if (strcmp(theFile->path, inPath) == 0)
            return theFile->text;
    theStream = fopen(inPath, "rb");
    if (theStream == NULL)
        return NULL;
    appendText(&theText, "");
    while ((theRead = fread(theChunk, 1, sizeof(theChunk), theStream)) > 0)
        append(&theText, theChunk, theRead);
    fclose(theStream);
    theFile = calloc(1, sizeof(DataFile));
    if (theFile == NULL || theText.data == NULL) {
        free(theFile);
        free(theText.data);
        return NULL;
    }
    theFile->path = strdup(inPath);
    theFile->text = theText.data;
    theFile->next = ioServer->files;
    ioServer->files = theFile;
    return theFile->text;
}

/* The strings of a Java String[] (or Object[] of strings); free with freeStrings. */
static char **getStrings(JNIEnv *env, jobjectArray inArray, int *outCount)
{
    int theCount = inArray != NULL ? (*env)->GetArrayLength(env, inArray) : 0;
    char **theStrings = calloc((size_t) theCount + 1, sizeof(char *));
    int i;

    *outCount = 0;
    for (i = 0; theStrings != NULL && i < theCount; i++) {
        jstring theString = (jstring) (*env)->GetObjectArrayElement(env, inArray, i);
        if (theString != NULL) {
            const char *theChars = (*env)->GetStringUTFChars(env, theString, NULL);
            if (theChars != NULL) {
                theStrings[(*outCount)++] = strdup(theChars);
                (*env)->ReleaseStringUTFChars(env, theString, theChars);
            }
            (*env)->DeleteLocalRef(env, theString);
        }
    }
    return theStrings;
}

static void freeStrings(char **inStrings, int inCount)
{
    int i;

    for (i = 0; inStrings != NULL && i < inCount; i++)
        free(inStrings[i]);
    free(inStrings);
}

static jobjectArray callArrayMethod(JNIEnv *env, jobject thiz, const char *inName)
{
    jmethodID theMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), inName, "()[Ljava/lang/String;");
    jobjectArray theArray = theMethod != NULL ? (jobjectArray) (*env)->CallObjectMethod(env, thiz, theMethod) : NULL;

    return (*env)->ExceptionCheck(env) ? NULL : theArray;
}

/* CopyNotificationServer.SUPPORTED_LANGUAGE_PAIRS as an Object[]. */
static jobjectArray getSupportedPairs(JNIEnv *env, jobject thiz)
{
    jclass theClass = (*env)->GetObjectClass(env, thiz);
    jfieldID theField = (*env)->GetStaticFieldID(env, theClass, "SUPPORTED_LANGUAGE_PAIRS", "Ljava/util/List;");
    jobject theList;
    jobjectArray theArray;
    jmethodID theMethod;

    if (theField == NULL)
        return NULL;
    theList = (*env)->GetStaticObjectField(env, theClass, theField);
    if (theList == NULL)
        return NULL;
    theMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, theList), "toArray", "()[Ljava/lang/Object;");
    theArray = theMethod != NULL ? (jobjectArray) (*env)->CallObjectMethod(env, theList, theMethod) : NULL;
    return (*env)->ExceptionCheck(env) ? NULL : theArray;
}

/* TranslationService.getTranslationMode().getShowsFromForeignLanguage() */
static int showsFromForeignLanguage(JNIEnv *env)
{
    jclass theClass = (*env)->FindClass(env, "com/pelveto/pelveto/translationService/TranslationService");
    jmethodID theMethod;
    jobject theMode;

    if (theClass == NULL)
        return 0;
    theMethod = (*env)->GetStaticMethodID(env, theClass, "getTranslationMode", "()Lcom/pelveto/pelveto/translationService/TranslationMode;");
    if (theMethod == NULL)
        return 0;
    theMode = (*env)->CallStaticObjectMethod(env, theClass, theMethod);
    if (theMode == NULL || (*env)->ExceptionCheck(env))
        return 0;
    theMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, theMode), "getShowsFromForeignLanguage", "()Z");
    return theMethod != NULL && (*env)->CallBooleanMethod(env, theMode, theMethod) && !(*env)->ExceptionCheck(env);
}

/* The text of <search path>/<pair>/<from>-<to>.tsv for the first search path that has it. */
static const char *findDataFile(Server *ioServer, char **inPaths, int inPathCount, const char *inPair, const char *inFrom, const char *inTo)
{
    char thePath[4096];
    const char *theText = NULL;
    int i;

    for (i = 0; theText == NULL && i < inPathCount; i++) {
        snprintf(thePath, sizeof(thePath), "%s/%s/%s-%s.tsv", inPaths[i], inPair, inFrom, inTo);
        theText = loadFile(ioServer, thePath);
    }
    return theText;
}

/* Collects the lines of inText whose headword equals inTerm (already lower case); returns their count. */
static int findMatches(const char *inText, const char *inTerm, Match *outMatches)
{
    size_t theTermLength = strlen(inTerm);
    char *theLower = malloc(theTermLength + 1);
    const char *theLine = inText;
    int theCount = 0;

    while (theLower != NULL && *theLine != '\0' && theCount < MAX_MATCHES) {
        const char *theEnd = strchr(theLine, '\n');
        const char *theTab1, *theTab2;
        size_t theLineLength = theEnd != NULL ? (size_t) (theEnd - theLine) : strlen(theLine);

        if (theLineLength > 0 && theLine[theLineLength - 1] == '\r')
            theLineLength--;
        theTab1 = memchr(theLine, '\t', theLineLength);
        theTab2 = theTab1 != NULL ? memchr(theTab1 + 1, '\t', theLineLength - (size_t) (theTab1 + 1 - theLine)) : NULL;
        if (theLine[0] != '#' && theTab2 != NULL && (size_t) (theTab1 - theLine) == theTermLength &&
                lowerText(theLine, theTermLength, theLower) == theTermLength && memcmp(theLower, inTerm, theTermLength) == 0) {
            Match *theMatch = &outMatches[theCount++];
            theMatch->headword = theLine;
            theMatch->headwordLength = theTermLength;
            theMatch->wordtype = theTab1 + 1;
            theMatch->wordtypeLength = (size_t) (theTab2 - theTab1 - 1);
            theMatch->translations = theTab2 + 1;
            theMatch->translationsLength = theLineLength - (size_t) (theTab2 + 1 - theLine);
        }
        theLine = theEnd != NULL ? theEnd + 1 : theLine + theLineLength;
    }
    free(theLower);
    return theCount;
}

static void appendField(Buffer *ioBuffer, const char *inName, const char *inValue, size_t inLength)
{
    appendJSONString(ioBuffer, inName, strlen(inName));
    append(ioBuffer, ":", 1);
    appendJSONString(ioBuffer, inValue, inLength);
    append(ioBuffer, ",", 1);
}

/* Appends one entry per distinct headword among the matches; returns the number appended. */
static int appendEntries(Buffer *ioBuffer, int inFirst, Match *inMatches, int inCount, const char *inFrom, const char *inTo, const char *inPair)
{
    int i, j, theEntries = 0;

    for (i = 0; i < inCount; i++) {
        int isNew = 1, theClusters = 0;
        for (j = 0; j < i; j++)
            if (inMatches[j].headwordLength == inMatches[i].headwordLength &&
                    memcmp(inMatches[j].headword, inMatches[i].headword, inMatches[i].headwordLength) == 0)
                isNew = 0;
        if (!isNew)
            continue;
        appendText(ioBuffer, (inFirst && theEntries == 0) ? "{" : ",{");
        appendField(ioBuffer, "language", inFrom, strlen(inFrom));
        appendField(ioBuffer, "translationLanguage", inTo, strlen(inTo));
        appendField(ioBuffer, "languagePair", inPair, strlen(inPair));
        appendText(ioBuffer, "\"clusters\":[");
        for (j = i; j < inCount; j++) {
            const char *theTranslation, *theEnd;
            if (inMatches[j].headwordLength != inMatches[i].headwordLength ||
                    memcmp(inMatches[j].headword, inMatches[i].headword, inMatches[i].headwordLength) != 0)
                continue;
            appendText(ioBuffer, theClusters++ == 0 ? "{" : ",{");
            appendField(ioBuffer, "lemma", inMatches[j].headword, inMatches[j].headwordLength);
            appendField(ioBuffer, "wordtype", inMatches[j].wordtype, inMatches[j].wordtypeLength);
            appendText(ioBuffer, "\"translations\":[");
            theEnd = inMatches[j].translations + inMatches[j].translationsLength;
            for (theTranslation = inMatches[j].translations; theTranslation < theEnd; ) {
                const char *theBar = memchr(theTranslation, '|', (size_t) (theEnd - theTranslation));
                const char *theStop = theBar != NULL ? theBar : theEnd;
                if (theTranslation != inMatches[j].translations)
                    append(ioBuffer, ",", 1);
                appendJSONString(ioBuffer, theTranslation, (size_t) (theStop - theTranslation));
                theTranslation = theStop + 1;
            }
            appendText(ioBuffer, "]}");
        }
        appendText(ioBuffer, "]}");
        theEntries++;
    }
    return theEntries;
}

static int containsString(char **inStrings, int inCount, const char *inString)
{
    int i;

    for (i = 0; i < inCount; i++)
        if (strcmp(inStrings[i], inString) == 0)
            return 1;
    return 0;
}

/* The other language of a four-letter pair containing inLanguage, or 0 when it does not contain it. */
static int otherLanguage(const char *inPair, const char *inLanguage, char *outLanguage)
{
    if (strlen(inPair) != 4 || strlen(inLanguage) != 2)
        return 0;
    if (strncmp(inPair, inLanguage, 2) == 0)
        memcpy(outLanguage, inPair + 2, 2);
    else if (strncmp(inPair + 2, inLanguage, 2) == 0)
        memcpy(outLanguage, inPair, 2);
    else
        return 0;
    outLanguage[2] = '\0';
    return 1;
}

static char *search(JNIEnv *env, jobject thiz, Server *ioServer, const char *inTerm, const char *inLanguage, jstring inTranslationLanguage)
{
    Buffer theResult = {NULL, 0, 0};
    Match theMatches[MAX_MATCHES];
    int thePathCount = 0, thePairCount = 0, theSupportedCount = 0, theHintCount = 0, theCount = 0, i;
    char **thePaths = getStrings(env, callArrayMethod(env, thiz, "getSearchPaths"), &thePathCount);
    char **thePairs = NULL, **theSupported = NULL;
    char theForeign[3], theHints[MAX_MATCHES][3];
    const char *theText;

    appendText(&theResult, "[");
    if (!(*env)->ExceptionCheck(env))
        thePairs = getStrings(env, callArrayMethod(env, thiz, "getLanguagePairs"), &thePairCount);
    /* from the foreign language of each pair in use into the device language */
    for (i = 0; i < thePairCount; i++)
        if (otherLanguage(thePairs[i], inLanguage, theForeign) &&
                (theText = findDataFile(ioServer, thePaths, thePathCount, thePairs[i], theForeign, inLanguage)) != NULL)
            theCount += appendEntries(&theResult, theCount == 0, theMatches, findMatches(theText, inTerm, theMatches), theForeign, inLanguage, thePairs[i]);
    /* from the device language into the translation language */
    if (inTranslationLanguage != NULL && !(*env)->ExceptionCheck(env)) {
        jmethodID theMethod = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "supportedLanguagePair", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring thePair = theMethod != NULL ? (jstring) (*env)->CallObjectMethod(env, thiz, theMethod, inTranslationLanguage) : NULL;
        const char *thePairText = (thePair != NULL && !(*env)->ExceptionCheck(env)) ? (*env)->GetStringUTFChars(env, thePair, NULL) : NULL;
        const char *theTranslationLanguage = thePairText != NULL ? (*env)->GetStringUTFChars(env, inTranslationLanguage, NULL) : NULL;

        if (thePairText != NULL && theTranslationLanguage != NULL && strcmp(theTranslationLanguage, inLanguage) != 0 &&
                (theText = findDataFile(ioServer, thePaths, thePathCount, thePairText, inLanguage, theTranslationLanguage)) != NULL)
            theCount += appendEntries(&theResult, theCount == 0, theMatches, findMatches(theText, inTerm, theMatches), inLanguage, theTranslationLanguage, thePairText);
        if (thePairText != NULL)
            (*env)->ReleaseStringUTFChars(env, thePair, thePairText);
        if (theTranslationLanguage != NULL)
            (*env)->ReleaseStringUTFChars(env, inTranslationLanguage, theTranslationLanguage);
    }
    /* languages found through supported pairs not in use */
    if (!(*env)->ExceptionCheck(env) && showsFromForeignLanguage(env) && !(*env)->ExceptionCheck(env)) {
        theSupported = getStrings(env, getSupportedPairs(env, thiz), &theSupportedCount);
        for (i = 0; i < theSupportedCount && theHintCount < MAX_MATCHES; i++) {
            int j, isNew = 1;
            if (!otherLanguage(theSupported[i], inLanguage, theForeign) || containsString(thePairs, thePairCount, theSupported[i]))
                continue;
            for (j = 0; j < theHintCount; j++)
                if (strcmp(theHints[j], theForeign) == 0)
                    isNew = 0;
            if (isNew && (theText = findDataFile(ioServer, thePaths, thePathCount, theSupported[i], theForeign, inLanguage)) != NULL &&
                    findMatches(theText, inTerm, theMatches) > 0) {
                memcpy(theHints[theHintCount++], theForeign, 3);
                appendText(&theResult, theCount++ == 0 ? "{\"language\":" : ",{\"language\":");
                appendJSONString(&theResult, theForeign, 2);
                appendText(&theResult, "}");
            }
        }
    }
    appendText(&theResult, "]");
    freeStrings(thePaths, thePathCount);
    freeStrings(thePairs, thePairCount);
    freeStrings(theSupported, theSupportedCount);
    return theResult.data;
}

JNIEXPORT jstring JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_CopyNotificationServer__1search(JNIEnv *env, jobject thiz, jstring inSearchTerm, jstring inLanguage, jstring inTranslationLanguage)
{
    const char *theTerm, *theLanguage;
    char *theLowerTerm, *theResult = NULL;
    jstring theString = NULL;
    Server *theServer;

    if (inSearchTerm == NULL || inLanguage == NULL)
        return NULL;
    theTerm = (*env)->GetStringUTFChars(env, inSearchTerm, NULL);
    theLanguage = (*env)->GetStringUTFChars(env, inLanguage, NULL);
    theLowerTerm = theTerm != NULL ? malloc(strlen(theTerm) + 1) : NULL;
    if (theLowerTerm != NULL && theLanguage != NULL) {
        lowerText(theTerm, strlen(theTerm), theLowerTerm);
        pthread_mutex_lock(&serverLock);
        theServer = getServer(env, thiz, 1);
        if (theServer != NULL)
            theResult = search(env, thiz, theServer, theLowerTerm, theLanguage, inTranslationLanguage);
        pthread_mutex_unlock(&serverLock);
    }
    if (theTerm != NULL)
        (*env)->ReleaseStringUTFChars(env, inSearchTerm, theTerm);
    if (theLanguage != NULL)
        (*env)->ReleaseStringUTFChars(env, inLanguage, theLanguage);
    if (theResult != NULL && !(*env)->ExceptionCheck(env))
        theString = (*env)->NewStringUTF(env, theResult);
    free(theLowerTerm);
    free(theResult);
    return theString;
}

/* The languages with data for a pair with inLanguage in the search paths, as a JSON array. */
JNIEXPORT jstring JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_CopyNotificationServer__1listLanguages(JNIEnv *env, jobject thiz, jstring inLanguage, jstring inTranslationLanguage)
{
    Buffer theResult = {NULL, 0, 0};
    int thePathCount = 0, theSupportedCount = 0, theFound = 0, i, j;
    char **thePaths, **theSupported;
    const char *theLanguage;
    char theOther[3], thePath[4096];
    struct stat theStat;
    jstring theString;

    (void) inTranslationLanguage;
    if (inLanguage == NULL)
        return NULL;
    thePaths = getStrings(env, callArrayMethod(env, thiz, "getSearchPaths"), &thePathCount);
    theSupported = (*env)->ExceptionCheck(env) ? NULL : getStrings(env, getSupportedPairs(env, thiz), &theSupportedCount);
    theLanguage = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetStringUTFChars(env, inLanguage, NULL);
    appendText(&theResult, "[");
    for (i = 0; theLanguage != NULL && i < theSupportedCount; i++) {
        if (!otherLanguage(theSupported[i], theLanguage, theOther))
            continue;
        for (j = 0; j < thePathCount; j++) {
            snprintf(thePath, sizeof(thePath), "%s/%s", thePaths[j], theSupported[i]);
            if (stat(thePath, &theStat) == 0 && S_ISDIR(theStat.st_mode)) {
                appendText(&theResult, theFound++ == 0 ? "" : ",");
                appendJSONString(&theResult, theOther, 2);
                break;
            }
        }
    }
    appendText(&theResult, "]");
    if (theLanguage != NULL)
        (*env)->ReleaseStringUTFChars(env, inLanguage, theLanguage);
    freeStrings(thePaths, thePathCount);
    freeStrings(theSupported, theSupportedCount);
    theString = (theResult.data != NULL && !(*env)->ExceptionCheck(env)) ? (*env)->NewStringUTF(env, theResult.data) : NULL;
    free(theResult.data);
    return theString;
}

JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_CopyNotificationServer__1resetServer(JNIEnv *env, jobject thiz)
{
    Server *theServer;

    pthread_mutex_lock(&serverLock);
    theServer = getServer(env, thiz, 0);
    if (theServer != NULL)
        dropFiles(theServer);
    pthread_mutex_unlock(&serverLock);
}

JNIEXPORT void JNICALL
Java_com_pelveto_pelveto_offlineDictionaries_CopyNotificationServer__1deleteServer(JNIEnv *env, jobject thiz)
{
    Server *theServer;

    pthread_mutex_lock(&serverLock);
    theServer = getServer(env, thiz, 0);
    if (theServer != NULL) {
        dropFiles(theServer);
        free(theServer);
        (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "_data", "J"), 0);
    }
    pthread_mutex_unlock(&serverLock);
}
