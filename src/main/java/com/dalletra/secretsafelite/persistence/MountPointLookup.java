package com.dalletra.secretsafelite.persistence;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the list of candidate storage roots from /proc/mounts, the two test directories and the
 * external storage directory.
 */
public class MountPointLookup {

    /**
     * Get the mount points.
     * The default defined by getDefaultStorageCardPath may not be there!
     *
     * @return List<FileSystemInfo>
     */
    public static List<FileSystemInfo> fetchMountPoints() {
        /* Get default storage path. */
        FileSystemInfo defaultStoragePath = new FileSystemInfo(getDefaultStorageCardPath(), "?");

        /* fetch the list of mountpoints */
        ArrayList<FileSystemInfo> mountPointsList = new ArrayList<>();
        // Declared outside the try so the finally block below can close it.
        BufferedReader reader;

        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
        }
        catch (Exception e) {
            // If /proc/mounts cannot be opened, the result is only the default path: unsorted, and
            // without the test directories.
            Log.e("secretsafelite.UI", "Failed to open /proc/mounts", e);
            mountPointsList.add(defaultStoragePath);
            return mountPointsList;
        }

        try {
            // Fields are separated by spaces: device, mount point, type, options, dump, pass. Only
            // the mount point and type are used.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                /* Example 2.3: devpts /dev/pts devpts rw,nosuid,noexec,relatime,gid=5,mode=620 0 0 */

                String[] tokens = line.split(" +");
                // A line with fewer than three fields has no type and is skipped.
                if (tokens.length < 3) {
                    continue;
                }

                String mountPoint = tokens[1];
                String fsType = tokens[2];

                /* Filter everything that starts with /dev and similar things. */
                if (mountPoint.startsWith("/dev") || mountPoint.startsWith("/sys") ||
                    mountPoint.startsWith("/proc") || mountPoint.startsWith("/acct") ||
                    mountPoint.startsWith("/data") || mountPoint.startsWith("/cache") ||
                    mountPoint.startsWith("/firmware") ||
                    mountPoint.startsWith("/mnt/asec") ||
                    mountPoint.startsWith("/mnt/obb") || mountPoint.startsWith("/mnt/secure")) {
                    // Matching is by prefix, so a mount point such as /dataX or /devices is
                    // dropped as well.
                    continue;
                }

                /* Filter filesystem types VFAT, TNTFS, EXFAT and FUSE on mount points. */
                if ((!fsType.equals("vfat")) && (!fsType.equals("tntfs")) &&
                    (!fsType.equals("exfat")) && (!fsType.equals("fuse"))) {
                    // Only these four file system types are kept.
                    continue;
                }

                FileSystemInfo fs = new FileSystemInfo(mountPoint, fsType);
                // Only entries whose isCanRead() is true are added.
                if (fs.isCanRead()) {
                    mountPointsList.add(fs);
                }
            }
        }
        catch (Exception e) {
            // A read error ends parsing, but entries collected so far are kept.
            Log.e("secretsafelite.UI", "Failed to parse /proc/mounts", e);
        }
        finally {
            try {
                reader.close();
            }
            catch (Exception ignore) {
                // Don't care
            }
        }

        /* Test file systems: a writable one and a read-only one */
        File testFileSystemW = new File("/mnt/sdcard/enc-test-fs-w");
        // The test directories are added without the read check and always with type "vfat".
        if (testFileSystemW.isDirectory()) {
            FileSystemInfo fs = new FileSystemInfo(testFileSystemW.getAbsolutePath(), "vfat");
            mountPointsList.add(fs);
        }
        File testFileSystemR = new File("/mnt/sdcard/enc-test-fs-r");
        if (testFileSystemR.isDirectory()) {
            FileSystemInfo fs = new FileSystemInfo(testFileSystemR.getAbsolutePath(), "vfat");
            // The read-only test directory is marked as neither writable nor used.
            fs.setCanWrite(false);
            fs.setUsed(false);
            mountPointsList.add(fs);
        }

        /*  If no mount point was found, we will add the default one anyway.
            If the list does not contain the default one, it is added.
        */
        if (!mountPointsList.isEmpty()) {
            /*  List is not empty. Check if the default is contained in list. */
            boolean defaultIsContained = false;
            // Roots are compared by exact string equality, so "/mnt/sdcard" and "/mnt/sdcard/"
            // count as different.
            for (FileSystemInfo fsi : mountPointsList) {
                if (fsi.root.equals(defaultStoragePath.root)) {
                    defaultIsContained = true;
                    break;
                }
            }
            // Inserting at index 0 does not fix its place, because the sort below decides the
            // final order.
            if (!defaultIsContained) {
                /* Add at first position */
                mountPointsList.add(0, defaultStoragePath);
            }
        }
        else {
            /*  List is empty. */
            mountPointsList.add(defaultStoragePath);
        }

        /* sorting */
        Collections.sort(mountPointsList, comparator);
        // The list always holds an entry whose root equals the default path.
        return mountPointsList;
    }

    // Comparator for sorting filesystem infos.
    // A root that is a prefix of another root is sorted before it.
    private static Comparator<? super FileSystemInfo> comparator = new Comparator<FileSystemInfo>() {
        @Override
        public int compare(FileSystemInfo lhs, FileSystemInfo rhs) {
            // Prefixes come first, then descending string order. For example, "/mnt/sdcard" sorts
            // before "/mnt/sdcard/ext", and "/mnt/sdcard" sorts before "/mnt/extSd".
            return lhs.root.equals(rhs.root) ? 0 : lhs.root.startsWith(rhs.root) ? 1 :
                    (rhs.root.startsWith(lhs.root) ? -1 :
                            rhs.root.compareTo(lhs.root));
        }
    };

    /**
     * Get the default storage card mount point.
     * The external storage directory is not always the SD card and not always mounted.
     *
     * @return default storage card mount point
     */
    public static String getDefaultStorageCardPath() {
        // This path is returned even when nothing is mounted there.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

}
