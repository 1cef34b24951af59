package net.obnevex.jvmon.extension.notifier;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;

/**
 * Keeps at most maxFiles files in a folder: ensureSize deletes the oldest ones (by last
 * modification time). Sub-folders are left alone.
 */
public class RollingLogFolder {

    private final File folder;
    private final int maxFiles;
    private final boolean create;

    /**
     * @param create when true, ensureSize creates the folder when it is missing
     */
    public RollingLogFolder(File folder, int maxFiles, boolean create) {
        this.folder = folder;
        this.maxFiles = maxFiles;
        this.create = create;
    }

    public void ensureSize() {
        if (folder == null) {
            return;
        }
        if (!folder.isDirectory()) {
            if (create) {
                folder.mkdirs();
            }
            return;
        }
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length <= maxFiles) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        for (int i = 0; i < files.length - maxFiles; i++) {
            if (!files[i].delete()) {
                JvmOnLog.log(NMsg.ofC("unable to delete old log file %s", files[i]).asWarning());
            }
        }
    }
}
