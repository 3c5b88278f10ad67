package app.zipentry;

import de.idyl.winzipaes.impl.ExtZipEntry;

/**
 * An entry of a WinZip-AES archive, as read by {@link app.aeszip.AesZipReader}.
 */
public class AesZipEntry {
    public final ExtZipEntry entry;

    public AesZipEntry(ExtZipEntry entry) {
        this.entry = entry;
    }
}
