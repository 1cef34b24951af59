/*
 * Writes a list of strings to a file, one per line, creating any missing parent directories first.
 */
package net.obnevex.jvmon.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

public class JvmIoUtils {

    public static void writeFile(String file, List<String> rows) {
        File parentFile = new File(file).getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        // PrintStream(String) truncates an existing file. FileNotFoundException is an IOException,
        // so failures to open the file reach the caller as IllegalArgumentException.
        try (PrintStream printStream = new PrintStream(file)) {
            for (String row : rows) {
                printStream.println(row);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
