package net.obnevex.common.io;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Canonical path of the file, or its absolute path when the canonical one cannot be resolved.
     */
    public static String getFilePath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
