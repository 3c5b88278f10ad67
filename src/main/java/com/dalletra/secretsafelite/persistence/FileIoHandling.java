/*
 * Static helpers for backup files on external storage: they resolve a working directory under a
 * chosen root, write and read plain files, delete, hide or overwrite files, and store or read
 * strings inside AES-encrypted zip archives. Shared static state holds the requested root, the
 * root in use and the directory derived from it. initDirectory should run before the path helpers,
 * because it replaces a root that is missing or not writable with the external storage root. The
 * file operations return 0 on success or one of the ERR_ codes instead of throwing.
 */
package com.dalletra.secretsafelite.persistence;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.dalletra.secretsafelite.crypto.PwHelper;
import com.dalletra.secretsafelite.ui.ErrorHandler;

import de.idyl.crypto.zip.AesZipFileDecrypter;
import de.idyl.crypto.zip.AesZipFileEncrypter;
import de.idyl.crypto.zip.WrongPasswordException;
import de.idyl.crypto.zip.impl.ExtZipEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;
import java.util.zip.ZipException;

/**
 * This class does all the work related to file IO handling.
 * All functions are static and public.
 */
public class FileIoHandling {
    /**
     * Log tag shared by the log calls in this class.
     */
    private static String   TAG = "secretsafelite.FileIO";
    
    /**
     * Name of the subdirectory created below the chosen root; all backup paths are built under it.
     */
    public static final String  MYNAME = "secretsafe";

    /**
     * Fixed file names inside CHOOSEN_MYDIR for the plain-text and the AES zip backup.
     */
    public static final String  BACKUP_FILE_PLAIN = "backup.txt";
    public static final String  BACKUP_FILE_AES = "backup.zip";
    
    /**
     * Upper bound for readContent: 10 * 1024 * 1024 = 10485760 bytes; a larger file is refused
     * before it is opened.
     */
    public static final int     MAX_FILE_SIZE = 10 * 1024 * 1024;
    
    /**
     * Set once in the static block from the external storage directory and used as the fallback
     * root.
     */
    public static final String  SDPATH;
    /**
     * CHOOSEN_PATH is the root in use, PREFERRED_PATH the requested one, and CHOOSEN_MYDIR is
     * always CHOOSEN_PATH plus separator plus MYNAME; every method that changes CHOOSEN_PATH
     * rebuilds CHOOSEN_MYDIR along with it.
     */
    private static String       CHOOSEN_PATH;
    private static String       PREFERRED_PATH;
    private static String       CHOOSEN_MYDIR;
    
    // Return codes (no zero-s!)
    public static final int     ERR_NO_SDCARD         = 1;
    public static final int     ERR_MKDIR_FAILED      = 2;
    public static final int     ERR_NO_DIRECTORY      = 3;
    public static final int     ERR_FILE_OPEN_WRITE   = 4;
    public static final int     ERR_FILE_OPEN_READ    = 5;
    public static final int     ERR_FILE_WRITE_DATA   = 6;
    public static final int     ERR_FILE_READ_DATA    = 7;
    public static final int     ERR_FILE_NOT_FOUND    = 8;
    public static final int     ERR_MAX_FILE_SIZE     = 9;
    public static final int     ERR_DELETE_FAILED     = 10;
    public static final int     ERR_WIPE              = 11;
    public static final int     ERR_ENCRYPT           = 12;
    public static final int     ERR_DECRYPT           = 13;
    public static final int     ERR_DECRYPT_PASSWORD  = 14;
    public static final int     ERR_DECRYPT_ZIP       = 15;
    public static final int     ERR_FILE_OVERWRITE    = 16;
    public static final int     ERR_RENAME_FAILED     = 17;
    
    /**
     * Indexed by error code, so ERRS[code] gives the constant's name: ERRS[0] is "OK", ERRS[14] is
     * "ERR_DECRYPT_PASSWORD". A new code must be appended here at its matching index.
     */
    final static public String[]   ERRS                = { "OK", "ERR_NO_SDCARD",
                                                           "ERR_MKDIR_FAILED", "ERR_NO_DIRECTORY",
                                                           "ERR_FILE_OPEN_WRITE", "ERR_FILE_OPEN_READ",
                                                           "ERR_FILE_WRITE_DATA", "ERR_FILE_READ_DATA",
                                                           "ERR_FILE_NOT_FOUND", "ERR_MAX_FILE_SIZE",
                                                           "ERR_DELETE_FAILED", "ERR_WIPE", "ERR_ENCRYPT",
                                                           "ERR_DECRYPT", "ERR_DECRYPT_PASSWORD", "ERR_DECRYPT_ZIP",
                                                           "ERR_FILE_OVERWRITE", "ERR_RENAME_FAILED"   };
    /**
     * Name that hide renames a file to, inside that file's own directory, before deleting it.
     */
    private static final String  XFILE = "_";
    
    

    static {
        // STATIC Part
        SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Until setPreferredPath is called, the requested root and the root in use are both the
        // external storage root.
        PREFERRED_PATH = CHOOSEN_PATH = SDPATH;
        CHOOSEN_MYDIR = CHOOSEN_PATH + File.separator + MYNAME;
    }
    
    // Public methods
    public static void setPreferredPath(String preferredPath) {
        // The path is stored as both requested and in-use root without any check; initDirectory
        // later falls back to SDPATH if it is missing or not writable.
        PREFERRED_PATH = preferredPath;
        CHOOSEN_PATH = preferredPath;
        CHOOSEN_MYDIR = CHOOSEN_PATH + File.separator + MYNAME;
    }

    public static String getChosenBackupDirectory() {
        return CHOOSEN_MYDIR;
    }

    /**
     * Backup paths are built from the current static root on each call, so they change after
     * setPreferredPath or after a fallback in initDirectory.
     */
    public static String getChosenBackupFilePlain() {
        return CHOOSEN_MYDIR + File.separator + BACKUP_FILE_PLAIN;
    }

    public static String getChosenBackupFileAes() {
        return CHOOSEN_MYDIR + File.separator + BACKUP_FILE_AES;
    }

    /**
     * Changes only the root in use; PREFERRED_PATH is kept, so the next initDirectory tries the
     * requested root again.
     */
    private static void setDefaultPath() {
        CHOOSEN_PATH = SDPATH;
        CHOOSEN_MYDIR = CHOOSEN_PATH + File.separator + MYNAME;
    }
    
    /**
     * Prepare directories and if not availabe create it.
     * @return 0 or an error code 1..3
     */
    public static int initDirectory() {
        // Example: a requested root that exists but cannot be written makes setDefaultPath switch
        // to SDPATH; a root that passes the check is reapplied, which undoes an earlier fallback.
        File sdPath = new File(PREFERRED_PATH);
        if ( ! (sdPath.exists() && sdPath.canWrite()) ) {
            // The user chosen directory failed!
            setDefaultPath();
        } else {
            setPreferredPath(PREFERRED_PATH);
        }
        File myDirFile = new File(CHOOSEN_MYDIR);
        if (myDirFile.exists()) {
            // Directory exists -> nothing to do
            if ( ! myDirFile.isDirectory() ) {
                Log.e(TAG, "Directory \"" + CHOOSEN_MYDIR + "\" not a directory!");
                return ERR_NO_DIRECTORY;
            }
            return 0;
        }
        // mkdir creates only one level, so the root itself must exist; if it does not, the result
        // is ERR_NO_SDCARD.
        File sdFile = new File(CHOOSEN_PATH);
        if ( ! sdFile.exists()) {
            Log.e(TAG, "No sdcard \"" + CHOOSEN_PATH + "\" mounted!");
            return ERR_NO_SDCARD;
        }
        try {
            // A false return and a thrown exception from mkdir both end in ERR_MKDIR_FAILED.
            boolean mkdirResult = myDirFile.mkdir();
            if ( ! mkdirResult ) {
                Log.e(TAG, "mkdir \"" + CHOOSEN_MYDIR + "\" returned false!");
                return ERR_MKDIR_FAILED;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "mkdir \"" + CHOOSEN_MYDIR + "\" failed!", e);
            return ERR_MKDIR_FAILED;
        }
        return 0;
    }

    /**
     * Takes a bare file name; the absolute form includes CHOOSEN_MYDIR, while getRelativeFilePath
     * gives the path relative to the root.
     */
    public static String getAbsoluteFilePath(String file) {
        return CHOOSEN_MYDIR + File.separator + file;
    }

    public static String getRelativeFilePath(String file) {
        return MYNAME + File.separator + file;
    }

    /**
     * Resolved against the current CHOOSEN_MYDIR, so the answer depends on the last initDirectory
     * or setPreferredPath call.
     */
    public static boolean exists(String file) {
        String fullFile = getAbsoluteFilePath(file);
        File fullFileFile = new File(fullFile);
        return fullFileFile.exists();
    }

    /**
     * Returns the lowercased text after the last dot, or "" when there is no dot or the dot is
     * last: "a.TXT" gives "txt", "a." and "a" give "". A dot in a directory name also counts, so
     * "dir.x/file" gives "x/file".
     */
    public static String getFileExtension(String filename) {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot != -1) {
            if (lastDot < filename.length() - 1) {
                return filename.substring(lastDot + 1).toLowerCase();
            }
            else {
                return "";
            }
        }
        else {
            return "";
        }
    }
    
    // Low level methods
    
    /**
     * Store a binary content.
     * @param fileAbsolutePath
     * @param content
     * @return 0 on success or an error code
     */
    public static int saveContent(String fileAbsolutePath, byte[] content) {
        File outFileFile = new File(fileAbsolutePath);
        FileOutputStream outFileStream;
        try {
            // FileOutputStream truncates an existing file. If opening fails, whether the file
            // exists decides between ERR_FILE_OVERWRITE and ERR_FILE_OPEN_WRITE.
            outFileStream = new FileOutputStream(outFileFile);
        }
        catch (Exception e) {
            Log.e(TAG, "saveContent.open " + fileAbsolutePath, e);
            // Distinguish between an existing file and a failed creation
            return outFileFile.exists() ? ERR_FILE_OVERWRITE : ERR_FILE_OPEN_WRITE;
        }
        int result = 0;
        try {
            outFileStream.write(content);
        }
        catch (Exception e) {
            Log.e(TAG, "saveContent.write failed " + fileAbsolutePath, e);
            // A write error is kept in result while the stream is still closed; close errors are
            // only logged and do not change the returned code.
            result = ERR_FILE_WRITE_DATA;
        }
        finally {
            try {
                outFileStream.close();
            }
            catch (IOException e) {
                Log.e(TAG, "saveContent.close failed " + fileAbsolutePath, e);
            }
        }
        return result;
    }
    
    /**
     * Store a String content.
     * @param fileAbsolutePath
     * @param content
     * @return 0 on success or an error code
     */
    public static int saveContent(String fileAbsolutePath, String content) {
        // Encoded with the platform default charset, the same charset readContent uses to decode.
        byte[] buf = content.getBytes();
        return saveContent(fileAbsolutePath, buf);
    }
    
    /**
     * Read a file content into a StringBuilder.
     * @param fileAbsolutePath
     * @param content
     * @return 0 on success or an error code
     */
    public static int readContent(String fileAbsolutePath, StringBuilder content) {
        File inFileFile = new File(fileAbsolutePath);
        // File.length() returns 0 for a missing file, so the size check passes and the open below
        // reports ERR_FILE_NOT_FOUND.
        long len = inFileFile.length();
        if (len > MAX_FILE_SIZE) {
            return ERR_MAX_FILE_SIZE;
        }
        FileInputStream iFile;
        try {
            iFile = new FileInputStream(inFileFile);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "readContent.open file not found " + fileAbsolutePath, e);
            return ERR_FILE_NOT_FOUND;
        }
        catch (Exception e) {
            Log.e(TAG, "readContent.open " + fileAbsolutePath, e);
            return ERR_FILE_OPEN_READ;
        }
        // The buffer is sized from the length read before opening; the int cast cannot overflow
        // because len is at most MAX_FILE_SIZE.
        byte buf[] = new byte[(int) len];
        long off = 0;
        int result = 0;
        try {
            // Only the bytes returned by this single read are decoded and appended. An empty file
            // gives a zero-length buffer, read returns 0, and nothing is appended.
            int l = iFile.read(buf);
            off += l;
            String t = new String(buf, 0, (int) off);
            content.append(t);
        }
        catch (Exception e) {
            Log.e(TAG, "readContent.read failed " + fileAbsolutePath, e);
            result = ERR_FILE_READ_DATA;
        } 
        finally {
            try {
                iFile.close();
            }
            catch (IOException e) {
                Log.e(TAG, "readContent.close failed " + fileAbsolutePath, e);
            }
        }
        return result;
    }
    
    /**
     * Delete a file or hide it.
     * @param fileAbsolutePath
     * @param doHide
     * @return 0 on success or an error code
     */
    public static int delete(String fileAbsolutePath, boolean doHide) {
        // With doHide the file goes through hide with doForce true, which first removes any
        // existing "_" file in the same directory.
        if (doHide) {
            return hide(fileAbsolutePath, true);
        }
        else {
            File deleteFile = new File(fileAbsolutePath);
            try {
                // File.delete reports failure by returning false; that and an exception both give
                // ERR_DELETE_FAILED.
                boolean deleteResult = deleteFile.delete();
                if ( ! deleteResult ) {
                    Log.e(TAG, "delete \"" + fileAbsolutePath + "\" returned false!");
                    return ERR_DELETE_FAILED;
                }
            }
            catch (Exception e) {
                Log.e(TAG, "delete \"" + fileAbsolutePath + "\" failed!", e);
                return ERR_DELETE_FAILED;
            }
        }
        return 0;
    }
    
    public static int hide(String fileAbsolutePath, boolean doForce) {
        File file = new File(fileAbsolutePath);
        // The target is the file "_" in the same parent directory, so fileAbsolutePath needs a
        // parent.
        String dstPath = file.getParent() + File.separator + XFILE;
        File dstFile = new File(dstPath);
        boolean result = true;
        try {
            // Without doForce, an existing "_" file is not removed first.
            if (result && doForce && dstFile.exists()) {
                // Remove first!
                result = dstFile.delete();
            }
            if (result) {
                // Either way the original file is deleted: renamed and then removed, or removed in
                // place when renameTo returns false. result holds the outcome of that final
                // delete.
                boolean renameResult = file.renameTo(dstFile);
                if (renameResult) {
                    result = dstFile.delete();
                }
                else {
                    // could not hide -> delete instead
                    Log.e(TAG, "renameTo \"" + dstPath + "\" returned false!");
                    result = file.delete(); 
                }
            }
            else {
                Log.e(TAG, "delete \"" + dstPath + "\" returned false!");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "hide/delete \"" + fileAbsolutePath + "\" to \"" + dstPath + "\" failed!", e);
            return ERR_DELETE_FAILED;
        }
        // A false from any step, including removing an old "_" file, gives ERR_DELETE_FAILED.
        if ( ! result ) {
            Log.e(TAG, "hide/delete \"" + fileAbsolutePath + "\" to \"" + dstPath + "\" return false!");
            return ERR_DELETE_FAILED;
        }
        return 0;
    }
    
    /**
     * This is one way to remove a file securely. I think it is not absolute proven, but
     * it may be better than just hiding or deleting. Write random bytes before deletion.
     * @param fileAbsolutePath
     * @param factor multiplier of the file size giving the number of random bytes written
     * @return 0 on success or an error code
     */
    public static int wipe(String fileAbsolutePath, int factor) {
        try {
            // Mode "rw" creates the file if it is absent; a new or empty file has size 0, so
            // nothing is written. The file is only overwritten here, not deleted.
            RandomAccessFile file = new RandomAccessFile(fileAbsolutePath, "rw");
            try {
                FileChannel channel = file.getChannel();
                final int fileSize = (int) channel.size();
                // Example: fileSize 5000 and factor 2 give 10000 bytes, written in chunks of 4096,
                // 4096 and 1808 at offsets 0, 4096 and 8192. Regions past the original size extend
                // the file, as FileChannel.map does in READ_WRITE mode.
                final int iterations = fileSize * factor;
                final int BUFLEN = 4096;
                byte buf[] = new byte[BUFLEN];
                Random rand = new Random();
                try {
                    for (int p = 0; p < iterations; ) {
                        int s = iterations - p > BUFLEN ? BUFLEN : iterations - p;
                        rand.nextBytes(buf);
                        ByteBuffer b = channel.map(FileChannel.MapMode.READ_WRITE, p, s);
                        b.put(buf, 0, s);
                        channel.write(b);
                        p += BUFLEN;
                    }
                }
                finally {
                    // The channel and then the file are closed in nested finally blocks, so a
                    // failed write still releases both; any exception becomes ERR_WIPE.
                    channel.close();
                }
            } 
            finally {
                file.close();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "wipe1 failed " + fileAbsolutePath, e);
            return ERR_WIPE;
        }
        return 0;
    }

    /**
     * Define a helper method to encrypt the string data (protected with the given password)
     * via AES and store it to zipfile with the given filename.
     * 
     * @param app Application
     * @param secretData
     * @param fileAbsolutePath
     * @param secretEntry file name inside zip
     * @param key Password bytes
     * @return 0 on success or an error code
     */
    public static int storeAesZipString(Application app, String secretData, String fileAbsolutePath, String secretEntry, byte[] key) {
        
        File outFile = new File(fileAbsolutePath);
        // An existing file that cannot be written is refused with ERR_FILE_OVERWRITE before
        // anything is encrypted.
        if (outFile.exists() && ! outFile.canWrite()) {
            Log.e(TAG, "storeAesZipString cannot overwrite " + fileAbsolutePath);
            return ERR_FILE_OVERWRITE;            
        }
        // Encoded with the default charset, matching the new String(b) decoding in
        // readAesZipStringFromFile.
        InputStream secretDataStream = new ByteArrayInputStream(secretData.getBytes());
        try {
            AesZipFileEncrypter enc = new AesZipFileEncrypter(outFile);
            try {
                // Writes one entry named secretEntry encrypted with key; the inner finally closes
                // the encrypter even when add throws.
                enc.add(secretEntry, secretDataStream, key);
            }
            finally {
                enc.close();
            }
        }
        catch (Exception e) {
            // Failures are passed to ErrorHandler with the application, not only logged, and
            // return ERR_ENCRYPT.
            ErrorHandler.handleLowLevelError(app, "storeAesZipString failed", e);
            return ERR_ENCRYPT;
        }
        finally {
            try {
                secretDataStream.close();
            }
            catch (IOException e) {
                Log.e(TAG, "storeAesZipString close failed", e);
            }
            // Reached on success and on every encryption failure, but not after the early
            // ERR_FILE_OVERWRITE return.
            PwHelper.nullIt(key);
        }
        return 0;
    }
    
    /**
     * Define a helper method to decrypt an AES zipped file with the given password.
     * Return the data inside zip.
     * @param content Reference to a StringBuilder that will receive the temp string.
     * @param fileAbsolutePath
     * @param zipEntry
     * @param key Password bytes
     * @return 0 on success or an error code
     */
    public static int readAesZipStringFromFile(StringBuilder content, String fileAbsolutePath, String zipEntry, byte[] key) {
        File inFile = new File(fileAbsolutePath);
        AesZipFileDecrypter dec;
        try {
            // A missing file gives ERR_FILE_NOT_FOUND and any other open failure
            // ERR_FILE_OPEN_READ; these returns come before the finally that passes key to
            // PwHelper.nullIt.
            dec = new AesZipFileDecrypter(inFile);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "readAesZipString zipFile not found", e);
            return ERR_FILE_NOT_FOUND;
        }
        catch (Exception e) {
            Log.e(TAG, "readAesZipString zipFile open failed", e);
            return ERR_FILE_OPEN_READ;
        }
        try {
            // extract data
            ExtZipEntry e = dec.getEntry(zipEntry);
            // A missing entry name gives ERR_DECRYPT_ZIP; the finally still closes the archive.
            if (e == null) {
                Log.e(TAG, "readAesZipString failed! zipEntry=null");
                return ERR_DECRYPT_ZIP;
            }
            byte[] b = dec.extractEntry(e, key);
            // Decoded with the default charset. content is appended to only here, so it stays
            // unchanged on every error path.
            String s = new String(b);
            content.append(s);
        }
        catch (WrongPasswordException ex) {
            Log.e(TAG, "readAesZipString password incorrect", ex);
            return ERR_DECRYPT_PASSWORD;
        }
        catch (ZipException ex) {
            Log.e(TAG, "readAesZipString failed", ex);
            return ERR_DECRYPT_ZIP;
        }
        catch (Exception ex) {
            Log.e(TAG, "readAesZipString failed", ex);
            return ERR_DECRYPT;
        }
        finally {
            try {
                dec.close();
            }
            catch (IOException e) {
                Log.e(TAG, "readAesZipString close failed", e);
            }
            PwHelper.nullIt(key);
        }
        return 0;
    }

}
