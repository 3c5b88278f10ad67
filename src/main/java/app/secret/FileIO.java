package app.secret;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipException;

import app.password.ByteArrays;
import app.vault.AppLogger;
import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESDecrypterJCA;
import de.idyl.winzipaes.impl.AESEncrypterJCA;
import de.idyl.winzipaes.impl.ExtZipEntry;

/**
 * Single path of file I/O.
 */
public class FileIO {
    private static final String TAG = "secretsafelite.FileIO";

    // error code names, index is the code
    private static final String[] ERROR_NAMES = {
            "OK",                  //0
            "1",                   //1
            "2",                   //2
            "3",                   //3
            "ERR_FILE_OPEN_WRITE", //4
            "ERR_FILE_OPEN_READ",  //5
            "ERR_FILE_WRITE_DATA", //6
            "ERR_FILE_READ_DATA",  //7
            "ERR_FILE_NOT_FOUND",  //8
            "ERR_MAX_FILE_SIZE",   //9
            "ERR_DELETE_FAILED",   //10
            "ERR_WIPE",            //11
            "ERR_ENCRYPT",         //12
            "ERR_DECRYPT",         //13
            "ERR_DECRYPT_PASSWORD",//14
            "ERR_DECRYPT_ZIP",     //15
            "ERR_FILE_OVERWRITE",  //16
            "ERR_URI_OPEN"         //17
    };

    /**
     * Check file accessibility and optionally delete the file.
     * Touch check if file can be written.
     *
     * @param file     File to check
     * @param overwite Delete the file after the check
     * @return true if file available for write
     */
    public static boolean createFile(File file, boolean overwite) {
        // Opening a FileOutputStream creates or truncates the file, so existing content is lost
        // even when overwite is false. The delete result is ignored; only the open decides the
        // return value.
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (Exception ignore) {
            return false;
        }
        try {
            fileOutputStream.close();
        } catch (IOException ioe) {
            // ignore
        }
        if (overwite) file.delete();
        return true;
    }

    /**
     * Copy external uri to My internal file.
     * Simple block 4k copy.
     *
     * @param externalUri     Outside content uri
     * @param contentResolver Resolver to open the uri
     * @param file            My internal name
     * @return error number 0 on success
     */
    public static int copyUriToFile(Uri externalUri, ContentResolver contentResolver, File file) {
        AppLogger.logDebug(TAG, "copyUriToFileContent " + externalUri + " " + file);
        InputStream inputStream;
        try {
            // Both an I/O and a permission failure on opening the uri map to 17.
            inputStream = contentResolver.openInputStream(externalUri);
        } catch (IOException ioe) {
            AppLogger.logErrorWithThrowable(TAG, "Cannot open uri " + externalUri, ioe);
            return 17;
        } catch (SecurityException se) {
            AppLogger.logErrorWithThrowable(TAG, "Security problem opening uri " + externalUri, se);
            return 17;
        }
        try {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = inputStream.read(buf)) != -1) fileOutputStream.write(buf, 0, n);
                } finally {
                    // A close failure is caught below as well, so it also yields code 5 instead of
                    // 0.
                    fileOutputStream.close();
                }
                return 0;
            } catch (IOException ioe) {
                AppLogger.logErrorWithThrowable(TAG, "Cannot read from uri " + externalUri + " and write to " + file, ioe);
            }
        } finally {
            // The input stream is closed on success and on failure.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable(TAG, "copyUriToFileContent.close failed on " + externalUri, e);
            }
        }
        return 5;
    }

    /**
     * Delete a file, optionally by renaming it to a hidden file first.
     *
     * @param fileName Name of file + path
     * @param hide     If true rename to hidden file before deleting
     * @return 0 on success
     */
    public static int deleteFile(String fileName, boolean hide) {
        if (hide) return hideOrDelete(fileName, true);
        File file = new File(fileName);
        boolean ok;
        try {
            // A missing file makes delete return false rather than throw; both that and an
            // exception give 10.
            ok = file.delete();
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "delete \"" + fileName + "\" failed!", e);
            return 10;
        }
        if (ok) {
            return 0;
        } else {
            AppLogger.logError(TAG, "delete \"" + fileName + "\" returned false!");
            return 10;
        }
    }

    /**
     * Translate error code to string.
     *
     * @param errCode Error code
     * @return Error name, unmapped codes as decimal
     */
    public static String errorName(int errCode) {
        // Codes outside the table become "ERR-" plus the decimal value, e.g. 42 gives "ERR-42".
        if (errCode >= 0 && errCode < ERROR_NAMES.length) return ERROR_NAMES[errCode];

        return "ERR-" + errCode;
    }

    /**
     * @param path File name with or without path
     * @return File suffix, lowercase of given file
     */
    public static String getFileExtension(String path) {
        // Only the part after the last dot counts: "a.Tar.GZ" gives "gz", and a trailing dot or no
        // dot gives "". Locale.US keeps lowercasing independent of the device locale.
        int i = path.lastIndexOf('.');
        if (i != -1 && i < path.length() - 1) {
            String ext = path.substring(i + 1);
            return ext.toLowerCase(Locale.US);
        }
        return "";
    }

    /**
     * Rename the file to a hidden file in the same directory and delete it.
     * Falls back to a direct delete if the rename fails.
     *
     * @return 0 on success
     */
    private static int hideOrDelete(String fileName, boolean underscore) {
        File file = new File(fileName);
        // Every hidden delete in a directory uses the one name "_", so with underscore set an
        // existing "_" is removed first.
        String hidden = file.getParent() + File.separator + "_";
        File hiddenFile = new File(hidden);
        boolean ok;
        try {
            if (!underscore || !hiddenFile.exists()) ok = true;
            else ok = hiddenFile.delete();
            if (ok) {
                // If the rename fails, the original is deleted directly, and that delete decides
                // the code.
                if (file.renameTo(hiddenFile)) {
                    ok = hiddenFile.delete();
                } else {
                    AppLogger.logError(TAG, "renameTo \"" + hidden + "\" returned false!");
                    ok = file.delete();
                }
            } else {
                AppLogger.logError(TAG, "delete \"" + hidden + "\" returned false!");
            }
            if (ok) {
                return 0;
            } else {
                AppLogger.logError(TAG, "hide/delete \"" + fileName + "\" to \"" + hidden + "\" return false!");
                return 10;
            }
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "hide/delete \"" + fileName + "\" to \"" + hidden + "\" failed!", e);
            return 10;
        }
    }

    /**
     * Read encrypted entry from ZIP file.
     *
     * @param encoded   Output buffer
     * @param zipFile   File name with path
     * @param entryName Base name inside ZIP file
     * @param password  Will be wiped
     * @return 0 on success
     */
    public static int readEncryptedZip(StringBuilder encoded,
                                       File zipFile, String entryName, byte[] password) {
        // Codes: 8 not found, 5 other open failure, 15 missing entry or ZIP format error, 14 wrong
        // password, 13 anything else, 0 success. Once the reader is open, the password is wiped on
        // every outcome.
        AesZipFileDecrypter reader;
        try {
            reader = new AesZipFileDecrypter(zipFile, new AESDecrypterJCA());
        } catch (FileNotFoundException e) {
            AppLogger.logErrorWithThrowable(TAG, "readAesZipString zipFile not found", e);
            return 8;
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "readAesZipString zipFile open failed", e);
            return 5; // Cannot open file
        }
        try {
            ExtZipEntry entry = reader.getEntry(entryName);
            if (entry == null) {
                AppLogger.logError(TAG, "readAesZipString failed! zipEntry=null");
                return 15; // ERR_DECRYPT_ZIP
            }
            ByteArrayOutputStream contentGet = new ByteArrayOutputStream();
            reader.extractEntry(entry, contentGet, new String(password, StandardCharsets.ISO_8859_1));
            encoded.append(new String(contentGet.toByteArray())); // unsafe: mem wipe
        } catch (ZipException e) {
            // The library reports a wrong password as a ZipException that names the password.
            if (e.getMessage() != null && e.getMessage().contains("Password")) {
                AppLogger.logErrorWithThrowable(TAG, "readAesZipString password incorrect", e);
                return 14;
            }
            AppLogger.logErrorWithThrowable(TAG, "readAesZipString failed", e);
            return 15; // ERR_DECRYPT_ZIP
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "readAesZipString failed", e);
            return 13; // ERR_DECRYPT
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable(TAG, "readAesZipString close failed", e);
            }
            ByteArrays.wipe(password);
        }
        return 0;
    }

    /**
     * Read all bytes from My default file encoding.
     *
     * @param file      My own app file
     * @param strbuffer To append content to
     * @return error code 0 on success
     */
    public static int readContent(File file, StringBuilder strbuffer) {
        // 10485760 = 10 × 1024 × 1024 bytes. Larger files get code 9 before opening, which also
        // keeps the int buffer-size cast in range.
        long maxSizeBytes = 10485760L; // 10 MB
        long toRead = file.length();
        if (toRead > maxSizeBytes) return 9;
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
            try {
                byte[] buf = new byte[(int) toRead];
                // An empty file gives a zero-length buffer; read then returns 0 and nothing is
                // appended. Bytes are decoded with the platform default charset.
                int n = inputStream.read(buf);
                strbuffer.append(new String(buf, 0, n));
                return 0;
            } catch (Exception e) {
                AppLogger.logErrorWithThrowable(TAG, "readContent.read failed " + file, e);
                return 7;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AppLogger.logErrorWithThrowable(TAG, "readContent.close failed " + file, e);
                }
            }
        } catch (FileNotFoundException e) {
            AppLogger.logErrorWithThrowable(TAG, "readContent.open file not found " + file, e);
            return 8;
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "readContent.open " + file, e);
            return 5;
        }
    }

    /**
     * Saves bytes to a content uri.
     *
     * @param contentUri      Uri to save to
     * @param contentResolver Resolver to open the uri
     * @param contentBytes    Bytes to write
     * @return error code 0 on success
     */
    public static int saveContentToUri(Uri contentUri,
                                       ContentResolver contentResolver,
                                       byte[] contentBytes) {
        ParcelFileDescriptor pfd;
        try {
            // Opened in "w" mode; an open failure is reported as a write error, 6.
            pfd = contentResolver.openFileDescriptor(contentUri, "w");
        } catch (FileNotFoundException e) {
            AppLogger.logErrorWithThrowable(TAG, "saveContent cannot write URI " + contentUri, e);
            return 6;
        }
        FileOutputStream fos;
        try {
            fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "saveContent.open " + contentUri, e);
            return 4;
        }
        try {
            fos.write(contentBytes);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "saveContent.write failed " + contentUri, e);
            return 6;
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable(TAG, "saveContent.close failed " + contentUri, e);
            }
        }
        return 0;
    }

    /**
     * Saves bytes to a file.
     *
     * @param file         File to save to
     * @param contentBytes Bytes to write
     * @return error code 0 on success
     */
    public static int saveContentToFile(File file, byte[] contentBytes) {
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "saveContent.open " + file, e);
            // If open fails on an existing file, the code is 16 (overwrite), otherwise 4.
            if (file.exists()) return 16;
            return 4;
        }
        try {
            fileOutputStream.write(contentBytes);
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "saveContent.write failed " + file, e);
            return 6;
        } finally {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable(TAG, "saveContent.close failed " + file, e);
            }
        }
        return 0;
    }

    /**
     * @param encoded   Content to store
     * @param cr        Resolver to open the uri
     * @param out       Output uri
     * @param entryName Base name inside ZIP file
     * @param password  Will be wiped
     * @return 0 on success
     */
    public static int storeEncryptedZipToUri(String encoded,
                                             ContentResolver cr,
                                             Uri out,
                                             String entryName,
                                             byte[] password) {
        ParcelFileDescriptor pfd;
        try {
            pfd = cr.openFileDescriptor(out, "w");
        } catch (FileNotFoundException e) {
            AppLogger.logErrorWithThrowable(TAG, "storeAesZipString cannot write URI " + out, e);
            return 6;
        }
        // getBytes uses the platform default charset. The writer is closed even when add
        // throws. IOException gives 4, any other failure 12.
        InputStream inputStream = new ByteArrayInputStream(encoded.getBytes());
        try (FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) { // finally inputStream.close();
            AesZipFileEncrypter writer = new AesZipFileEncrypter(fileOutputStream, new AESEncrypterJCA());
            try {
                writer.add(entryName, inputStream, new String(password, StandardCharsets.ISO_8859_1));
            } finally {
                writer.close();
            }
        } catch (IOException ioe) {
            AppLogger.logErrorWithThrowable(TAG, "storeAesZipString failed", ioe);
            return 4;
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "storeAesZipString failed", e);
            return 12;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable(TAG, "storeAesZipString inStream close failed", e);
            }
            // Reached only after the uri was opened; the password is wiped whether or not writing
            // succeeded.
            ByteArrays.wipe(password);
        }
        return 0;
    }

    /**
     * @param encoded   Content to store
     * @param file      Output file
     * @param entryName Base name inside ZIP file
     * @param password  Will be wiped
     * @return 0 on success
     */
    public static int storeEncryptedZipToFile(String encoded, File file,
                                              String entryName, byte[] password) {
        // A read-only existing file is rejected with 16 before the writer is created.
        if (file.exists() && !file.canWrite()) {
            AppLogger.logError(TAG, "storeAesZipString cannot overwrite " + file);
            return 16;
        }
        InputStream inputStream = new ByteArrayInputStream(encoded.getBytes());
        try { // finally inputStream.close();
            AesZipFileEncrypter writer = new AesZipFileEncrypter(file, new AESEncrypterJCA());
            try {
                writer.add(entryName, inputStream, new String(password, StandardCharsets.ISO_8859_1));
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            // Every failure here, I/O included, maps to 12, unlike the uri variant, where
            // IOException gives 4.
            AppLogger.logErrorWithThrowable(TAG, "storeAesZipString failed", e);
            return 12;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                AppLogger.logErrorWithThrowable(TAG, "storeAesZipString close failed", e);
            }
            ByteArrays.wipe(password);
        }
        return 0;
    }

    /**
     * Overwrite file content with random data in 4k blocks.
     *
     * @param fileName File to overwrite
     * @param num      Multiple of the file size to overwrite
     * @return 0 on success
     */
    public static int wipeFile(String fileName, int num) {
        // Overwrites num × file size bytes from offset 0 in 4096-byte mapped blocks. For fileSize
        // 10000 and num 1, the blocks are 4096, 4096 and 1808 bytes. An empty file skips the loop
        // and returns 0. With num above 1, the region runs past the old end, and a READ_WRITE map
        // enlarges the file to cover it.
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile(fileName, "rw");
            FileChannel channel = raf.getChannel();
            try {
                long fileSize = channel.size();
                int toOverwriteCount = num * (int) fileSize;
                byte[] mappedData = new byte[4096];
                Random random = new Random();
                int noOverwirtten = 0;
                int n = Math.min(toOverwriteCount, mappedData.length);
                while (noOverwirtten < toOverwriteCount) {
                    random.nextBytes(mappedData);
                    ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE,
                        noOverwirtten, n);
                    buffer.put(mappedData, 0, n);
                    channel.write(buffer);
                    noOverwirtten += mappedData.length;
                    n = Math.min(toOverwriteCount - noOverwirtten, mappedData.length);
                }
                return 0;
            } finally {
                channel.close();
                // Channel and file are closed on success and on failure; any exception gives 11.
                raf.close();
            }
        } catch (Exception e) {
            AppLogger.logErrorWithThrowable(TAG, "wipe1 failed " + fileName, e);
            return 11;
        }
    }
}
