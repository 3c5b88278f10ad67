package app.aeszip;

import java.util.zip.ZipException;

/**
 * The password does not open the WinZip-AES entry.
 */
public class AesZipPasswordException extends ZipException {
    public AesZipPasswordException(String message) {
        super(message);
    }
}
