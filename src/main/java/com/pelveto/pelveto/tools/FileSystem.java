package com.pelveto.pelveto.tools;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.FileInformation;
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Paths, free space and file helpers. Internal is the app's files folder, external the app's
 * folder on the primary shared storage, and the SD card the app's folder on a further mounted
 * storage. The context is only read when a method is called, so an activity can build one in a
 * field initialiser.
 */
public class FileSystem {
    public static final String TAG = "FileSystem";
    private static final String CHARSET = "UTF-8";

    // One format per step of 1024, as in OfflineDictionaryActivity.
    private static final String[] SIZE_FORMATS
            = new String[]{"%.1f bytes", "%.1f KB", "%1$.1f MB", "%1$.1f GB", "%1$.1f TB", "%1$.1f PB"};

    private final Context context;

    public FileSystem(Context inContext) {
        context = inContext;
    }

    /**
     * @param inAppend file or folder below the app's files folder, null for the folder itself
     * @param inCreate creates the folder (and its parents) when true
     */
    public File getInternalPath(String inAppend, boolean inCreate) {
        return appendPath(context.getFilesDir(), inAppend, inCreate);
    }

    /** Null when the shared storage is not available. */
    public File getExternalPath(String inAppend, boolean inCreate) {
        return appendPath(context.getExternalFilesDir(null), inAppend, inCreate);
    }

    /** Null when no SD card is mounted. */
    public File getSDCardPath(String inAppend, boolean inCreate) {
        return appendPath(getSDCardRoot(), inAppend, inCreate);
    }

    /** The folder on the shared storage the DownloadManager writes into; null when unavailable. */
    public File getDownloadDirectory() {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    // The first app folder after the primary one on a mounted storage is taken as the SD card.
    private File getSDCardRoot() {
        File[] theFolders = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < theFolders.length; i++) {
            if (theFolders[i] != null
                    && Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(theFolders[i]))) {
                return theFolders[i];
            }
        }
        return null;
    }

    private static File appendPath(File inBase, String inAppend, boolean inCreate) {
        if (inBase == null) {
            return null;
        }
        File theResult = inAppend == null ? inBase : new File(inBase, inAppend);
        if (inCreate && !theResult.exists()) {
            theResult.mkdirs();
        }
        return theResult;
    }

    public boolean isSDCardAvailable() {
        return getSDCardRoot() != null;
    }

    public long getAvailableInternalMemory() {
        return getAvailableMemory(context.getFilesDir());
    }

    public long getAvailableExternalMemory() {
        return getAvailableMemory(getExternalPath(null, false));
    }

    /** 0 without an SD card. */
    public long getAvailableSDCardMemory() {
        return getAvailableMemory(getSDCardRoot());
    }

    /**
     * Bytes this app may still write on the storage holding the path. A path not created yet is
     * measured at its nearest existing parent; null gives 0.
     */
    public long getAvailableMemory(File inPath) {
        File thePath = inPath;
        while (thePath != null && !thePath.exists()) {
            thePath = thePath.getParentFile();
        }
        return thePath == null ? 0 : thePath.getUsableSpace();
    }

    /** True when the file could be created here; the test file is removed again. */
    public static boolean canCreateFile(File inFile) {
        try {
            boolean theResult = inFile.createNewFile();
            if (theResult) {
                inFile.delete();
            }
            return theResult;
        } catch (IOException | SecurityException anException) {
            PelvetoApplication.DebugLog(TAG, "canCreateFile(" + inFile + "): " + anException);
            return false;
        }
    }

    /** Reads the stream to its end as UTF-8 and leaves it open. */
    public static String readFile(InputStream inStream) {
        return readFile(inStream, CHARSET);
    }

    /**
     * Reads the stream to its end and leaves it open. On a read error the text read so far is
     * returned.
     */
    public static String readFile(InputStream inStream, String inCharset) {
        ByteArrayOutputStream theBuffer = new ByteArrayOutputStream();
        try {
            copyStream(inStream, theBuffer);
        } catch (IOException anException) {
            PelvetoApplication.printStackTrace(anException);
        }
        try {
            return theBuffer.toString(inCharset);
        } catch (IOException anException) {
            PelvetoApplication.printStackTrace(anException);
            return theBuffer.toString();
        }
    }

    private static void copyStream(InputStream inStream, OutputStream inoutTarget) throws IOException {
        byte[] theBuffer = new byte[16 * 1024];
        int theCount;
        while ((theCount = inStream.read(theBuffer)) != -1) {
            inoutTarget.write(theBuffer, 0, theCount);
        }
    }

    /** Null when the file can't be opened. */
    public InputStream getFileStream(File inFile) {
        try {
            return new FileInputStream(inFile);
        } catch (IOException anException) {
            PelvetoApplication.printStackTrace(anException);
            return null;
        }
    }

    /**
     * Opens the file for writing from its start, replacing its content.
     *
     * @param inCreateFolders creates missing parent folders first
     * @return null when the file can't be opened
     */
    public OutputStream getOutputStream(File inFile, boolean inCreateFolders) {
        try {
            if (inCreateFolders && inFile.getParentFile() != null) {
                inFile.getParentFile().mkdirs();
            }
            return new FileOutputStream(inFile);
        } catch (IOException anException) {
            PelvetoApplication.printStackTrace(anException);
            return null;
        }
    }

    /** Writes the JSON text as UTF-8 and closes the stream. */
    public void writeFile(JSONObject inObject, OutputStream inStream) {
        try {
            try {
                inStream.write(inObject.toString().getBytes(CHARSET));
            } finally {
                inStream.close();
            }
        } catch (IOException anException) {
            PelvetoApplication.printStackTrace(anException);
        }
    }

    /** All files below the folder, in sub folders too; the folders themselves are not listed. */
    public List<File> listFilesRecursive(File inFolder) {
        List<File> theResult = new ArrayList<>();
        File[] theFiles = inFolder.listFiles();
        if (theFiles != null) {
            for (File theFile : theFiles) {
                if (theFile.isDirectory()) {
                    theResult.addAll(listFilesRecursive(theFile));
                } else {
                    theResult.add(theFile);
                }
            }
        }
        return theResult;
    }

    /** Sum of the sizes of all files below the folder, or the size of a plain file. */
    public long getDirectorySize(File inFolder) {
        if (!inFolder.isDirectory()) {
            return inFolder.length();
        }
        long theResult = 0;
        for (File theFile : listFilesRecursive(inFolder)) {
            theResult += theFile.length();
        }
        return theResult;
    }

    /** Deletes a file or a folder with all its content; null is ignored. */
    public void deleteRecursive(File inFile) {
        if (inFile == null) {
            return;
        }
        File[] theFiles = inFile.listFiles();
        if (theFiles != null) {
            for (File theFile : theFiles) {
                deleteRecursive(theFile);
            }
        }
        inFile.delete();
    }

    /**
     * Renames the folder, or copies it and deletes the source when a rename is not possible (for
     * example between internal storage and SD card). The target must not exist yet.
     */
    public void moveDirectory(File inSource, File inTarget) throws IOException {
        File theParent = inTarget.getParentFile();
        if (theParent != null) {
            theParent.mkdirs();
        }
        if (!inSource.renameTo(inTarget)) {
            copyRecursive(inSource, inTarget);
            deleteRecursive(inSource);
        }
    }

    private void copyRecursive(File inSource, File inTarget) throws IOException {
        if (inSource.isDirectory()) {
            if (!inTarget.mkdirs() && !inTarget.isDirectory()) {
                throw new IOException("Can't create " + inTarget);
            }
            File[] theFiles = inSource.listFiles();
            if (theFiles == null) {
                throw new IOException("Can't list " + inSource);
            }
            for (File theFile : theFiles) {
                copyRecursive(theFile, new File(inTarget, theFile.getName()));
            }
        } else {
            InputStream theInput = new FileInputStream(inSource);
            try {
                OutputStream theOutput = new FileOutputStream(inTarget);
                try {
                    copyStream(theInput, theOutput);
                } finally {
                    theOutput.close();
                }
            } finally {
                theInput.close();
            }
        }
    }

    /**
     * Unzips the stream into the folder and leaves the stream open. For a non-empty code the
     * progress ("42 %", by the unpacked size of its configuration) goes to
     * DictionaryDownloadManager.installationProgress, where the download status shows it.
     *
     * @return false when nothing was unzipped or reading or writing failed
     */
    public boolean unzipFiles(InputStream inStream, File inFolder, String inCode) {
        boolean hasCode = inCode != null && !inCode.isEmpty();
        FileInformation theInformation = hasCode ? DictionaryConfiguration.getFileInformation(inCode) : null;
        long theTotalSize = theInformation != null ? theInformation.getPlainSize() : 0;
        long theWritten = 0;
        int theLastProgress = -1;
        int theCount = 0;
        byte[] theBuffer = new byte[16 * 1024];

        try {
            ZipInputStream theZipStream = new ZipInputStream(inStream);
            ZipEntry theEntry;
            while ((theEntry = theZipStream.getNextEntry()) != null) {
                File theFile = new File(inFolder, theEntry.getName());
                if (theEntry.isDirectory()) {
                    theFile.mkdirs();
                    continue;
                }
                theFile.getParentFile().mkdirs();
                OutputStream theOutput = new FileOutputStream(theFile);
                try {
                    int theRead;
                    while ((theRead = theZipStream.read(theBuffer)) != -1) {
                        theOutput.write(theBuffer, 0, theRead);
                        theWritten += theRead;
                        if (hasCode && theTotalSize > 0) {
                            int theProgress = (int) Math.min(100, theWritten * 100 / theTotalSize);
                            if (theProgress != theLastProgress) {
                                theLastProgress = theProgress;
                                DictionaryDownloadManager.getInstance().installationProgress.put(inCode, theProgress + " %");
                            }
                        }
                    }
                } finally {
                    theOutput.close();
                }
                theCount++;
            }
        } catch (IOException anException) {
            PelvetoApplication.printStackTrace(anException);
            return false;
        }
        PelvetoApplication.DebugLog(TAG, "unzipFiles(" + inFolder + ", " + inCode + "): " + theCount + " files");
        return theCount > 0;
    }

    /**
     * Reads the stream to its end (leaving it open) and compares its MD5 digest, as lowercase hex
     * through tools.Hash, with the expected check, ignoring case.
     */
    public boolean checkFileHash(String inCheck, InputStream inStream) throws IOException {
        try {
            MessageDigest theDigest = MessageDigest.getInstance("MD5");
            byte[] theBuffer = new byte[16 * 1024];
            int theCount;
            while ((theCount = inStream.read(theBuffer)) != -1) {
                theDigest.update(theBuffer, 0, theCount);
            }
            String theHexString = Hash.toHexString(theDigest.digest());
            PelvetoApplication.DebugLog(TAG, "checkFileHash: " + theHexString + " expected " + inCheck);
            return theHexString.equalsIgnoreCase(inCheck);
        } catch (NoSuchAlgorithmException anException) {
            PelvetoApplication.printStackTrace(anException);
            return false;
        }
    }

    // Example: 1536 gives "1.5 KB". The decimal separator follows the default locale.
    public String formatBytesToString(long inBytes) {
        double theSize = inBytes;
        for (String theFormat : SIZE_FORMATS) {
            if (theSize < 1024) {
                return String.format(theFormat, theSize);
            }
            theSize /= 1024;
        }
        return String.format(SIZE_FORMATS[SIZE_FORMATS.length - 1], theSize * 1024);
    }
}
