package app.aeszip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipException;

import app.zipentry.AesZipEntry;
import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.impl.AESDecrypterJCA;
import de.idyl.winzipaes.impl.ExtZipEntry;

/**
 * Reads entries of a WinZip-AES encrypted zip file.
 */
public class AesZipReader {
    private final AesZipFileDecrypter decrypter;

    public AesZipReader(File zipFile) throws IOException {
        if (!zipFile.isFile()) {
            throw new FileNotFoundException(zipFile.getPath());
        }
        decrypter = new AesZipFileDecrypter(zipFile, new AESDecrypterJCA());
    }

    /**
     * @return the entry with this name, or null if the archive has none
     */
    public AesZipEntry getEntry(String name) throws Exception {
        ExtZipEntry entry = decrypter.getEntry(name);
        return entry == null ? null : new AesZipEntry(entry);
    }

    /**
     * @throws AesZipPasswordException if the password does not fit
     */
    public byte[] decryptEntry(AesZipEntry entry, byte[] password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            decrypter.extractEntry(entry.entry, out, new String(password, StandardCharsets.ISO_8859_1));
        } catch (ZipException e) {
            if (e.getMessage() != null && e.getMessage().contains("Password")) {
                throw new AesZipPasswordException(e.getMessage());
            }
            throw e;
        }
        return out.toByteArray();
    }

    public void close() throws IOException {
        decrypter.close();
    }
}
