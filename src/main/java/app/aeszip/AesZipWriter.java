package app.aeszip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterJCA;

/**
 * Writes WinZip-AES encrypted entries to a zip file or stream.
 */
public class AesZipWriter {
    private final AesZipFileEncrypter encrypter;

    public AesZipWriter(File file) throws IOException {
        encrypter = new AesZipFileEncrypter(file, new AESEncrypterJCA());
    }

    public AesZipWriter(OutputStream out) throws IOException {
        encrypter = new AesZipFileEncrypter(out, new AESEncrypterJCA());
    }

    public void addEntry(String name, InputStream in, byte[] password) throws IOException {
        encrypter.add(name, in, new String(password, StandardCharsets.ISO_8859_1));
    }

    public void close() throws IOException {
        encrypter.close();
    }
}
