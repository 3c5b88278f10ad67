/*
 * Describes a candidate storage root: whether it exists, whether it can be read or written,
 * whether it holds a LOST.DIR directory, and whether it already holds the secretsafe directory.
 * update recomputes all of these flags from the file system and is called by the constructor, so
 * an instance is a snapshot until update runs again. The static findAllFileSystems scans up to
 * three levels below /mnt for directories that hold LOST.DIR and returns them in two orders.
 * allowsSetModified tests whether a root lets a file's modification time be changed.
 */
package com.dalletra.secretsafelite.persistence;

import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

public class FileSystemInfo {
    String    root;
    String    fsType;
    boolean   exists;
    boolean   canRead;
    boolean   canWrite;
    boolean   lostDir;
    boolean   used;

    public FileSystemInfo (String root, String fsType) {
        this.root = root;
        this.fsType = fsType;
        update();
    }
    
    public void update() {
        File rootFile = new File(root);
        
        exists = rootFile.exists();
        canRead = rootFile.canRead();
        canWrite = rootFile.canWrite();
        // Uses the same LOST.DIR test that findAllFileSystems uses to pick roots.
        lostDir = hasLostDir(root);
        File myDirFile = getMyDirFile();
        // used requires a real directory; a plain file named secretsafe does not count.
        used = myDirFile.exists() && myDirFile.isDirectory();
        // A root that reports itself not writable still counts as writable when the secretsafe
        // directory below it can be written.
        if ( ! canWrite && myDirFile.canWrite() ) {
            canWrite = true;
        }
    }
    
    /**
     * @return the root
     */
    public String getRoot() {
        return this.root;
    }


    /**
     * @return the fsType
     */
    public String getFsType() {
        return this.fsType;
    }


    /**
     * @return the exists
     */
    public boolean isExists() {
        return this.exists;
    }


    /**
     * @return the canRead
     */
    public boolean isCanRead() {
        return this.canRead;
    }


    /**
     * @return the canWrite
     */
    public boolean isCanWrite() {
        return this.canWrite;
    }


    /**
     * @param canWrite the canWrite to set
     */
    public void setCanWrite(boolean canWrite) {
        // A value set through this setter or setUsed lasts only until the next update call
        // recomputes it.
        this.canWrite = canWrite;
    }


    /**
     * @return the lostDir
     */
    public boolean isLostDir() {
        return this.lostDir;
    }

    /**
     * @return the used
     */
    public boolean isUsed() {
        return this.used;
    }


    /**
     * @param used the used to set
     */
    public void setUsed(boolean used) {
        this.used = used;
    }


    /* Special method */
    
    public String getMyDir() {
        // Must stay the same string as FileIoHandling.MYNAME, or used will not detect the
        // directory that initDirectory creates.
        return root + File.separatorChar + "secretsafe"; // the old FileIoHandling.MYNAME
    }


    public File getMyDirFile() {
        return new File (getMyDir());
    }


    public String allowsSetModified() {
        // Fixed probe file in the root; a leftover from an earlier probe is deleted first.
        File testFile = new File(root + File.separator + "._encman_test_file_remove_if_found.txt");
        if (testFile.exists()) {
            boolean deleted = testFile.delete();
            if ( ! deleted ) Log.e("secretsafelite.UI", "FileSystemInfo.allowsSetModified cannot remove existing " + testFile);
        }
        {
            try {
                boolean created = testFile.createNewFile();
                // Results: "?" when the file cannot be created, "-" when setLastModified returns
                // false, "x" when the time actually changed, "--" when it reported success but the
                // time stayed the same.
                if ( ! created ) return "?";
            } 
            catch (IOException e) {
                Log.e("secretsafelite.UI", "FileSystemInfo.allowsSetModified creating " + testFile + " failed.", e);
                return "?";
            }
        }
        try {
            long lastModifiedOLD = testFile.lastModified();
            // The new time is the old one cut to whole seconds minus 3660 seconds (61 minutes): an
            // old value of 10000500 ms becomes (10000 - 3660) * 1000 = 6340000 ms.
            boolean modified = testFile.setLastModified((lastModifiedOLD / 1000 - 60 * 61) * 1000);
            if ( ! modified ) return "-";
            if (testFile.lastModified() != lastModifiedOLD) return "x";
            return "--";
        }
        finally {
            // The probe file is deleted in the finally block whichever result is returned; a
            // failed delete is only logged.
            boolean deleted = testFile.delete();
            if ( ! deleted ) Log.e("secretsafelite.UI", "FileSystemInfo.allowsSetModified cannot remove " + testFile);
        }
    }

    /* Overrides */
    
    @Override
    public String toString() {
        return "FileSystemInfo(" + root + ")";
    }
    
    /* Static methods */
    
    private static FileFilter dirFilter = new FileFilter() {
        public boolean accept(File file) {
            // Accepts only directories whose names do not end in a dot.
            return file.isDirectory() && ( ! file.getName().endsWith(".") ); 
        }
    };
    
    /** 
     * This method tries to detect all possible file systems below "/mnt".
     * This results are neither sorted by root path nor by fsTYpe!
     * @param top List to be filled with all found file systems in traversing order from top down.
     * @param bottom List to be filled with all found file systems in traversing order from bottom up.
     * @return number of found filesystems - 0 if none was found
     */
    public static int findAllFileSystems(List<String> top, List<String> bottom) {
        // top gets a root before its children are scanned and bottom gets it after. Example:
        // /mnt/sdcard with a child /mnt/sdcard/ext, both holding LOST.DIR, gives top [sdcard, ext]
        // and bottom [ext, sdcard].
        int cnt = 0;
        File mntFile = new File("/mnt");
        File[] files1 = mntFile.listFiles(dirFilter); 
        if (files1 != null) {
            for (File file1 : files1) {
                if (hasLostDir(file1)) {
                    top.add(file1.getAbsolutePath());
                }
                File[] files2 = file1.listFiles(dirFilter);
                if (files2 != null) {
                    for (File file2 : files2) {
                        // Only a second-level directory named extstorages, in any letter case, is
                        // searched one level deeper, and only when it holds no LOST.DIR itself.
                        boolean mayHaveSubDirs = file2.getName().toLowerCase().equals("extstorages");
                        if (hasLostDir(file2)) {
                            top.add(file2.getAbsolutePath());
                        }
                        else if (mayHaveSubDirs) {
                            File[] files3 = file2.listFiles(dirFilter);
                            if (files3 != null) {
                                for (File file3 : files3) {
                                    if (hasLostDir(file3)) {
                                        // Third-level hits are added to top and bottom together,
                                        // since nothing below them is scanned.
                                        top.add(file3.getAbsolutePath());
                                        bottom.add(file3.getAbsolutePath());
                                        cnt++;
                                    }
                                }
                            }
                        }
                        if (hasLostDir(file2)) {
                            bottom.add(file2.getAbsolutePath());
                            cnt++;
                        }
                    }
                }
                if (hasLostDir(file1)) {
                    bottom.add(file1.getAbsolutePath());
                    cnt++;
                }
            }
        }
        // cnt counts only additions to bottom, so it equals the number of entries this call
        // appended there; neither list is cleared first.
        return cnt;
    }

    private static boolean hasLostDir(File file) {
        return hasLostDir(file.getAbsolutePath());
    }

    private static boolean hasLostDir(String path) {
        // A file named LOST.DIR does not count; it has to be a directory.
        File lostDirFile = new File(path + File.separatorChar + "LOST.DIR");
        return lostDirFile.exists() && lostDirFile.isDirectory();
    }
}
