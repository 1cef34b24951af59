/*
 * Writes log lines to standard output, to a supplied PrintStream or to a file. For a file it keeps
 * the size bounded by truncating the file once it grows past maxLength. File mode opens its stream
 * through validate(), which also does the size check, and that check happens only when validate()
 * is called, not on each println. close() closes the stream only in the modes where close is set.
 */
package net.obnevex.jvmon.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import net.obnevex.common.io.FileUtils;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.util.JvmOnUtils;

public class RollablePrintStream implements Closeable, JvmOnActionLogger {

    private boolean roll;
    /**
     * Whether close() may close out; it is false for standard output, so that stream stays open.
     */
    private boolean close;
    private PrintStream out;
    private File file;
    private String path;
    // 100 MiB
    private long maxLength = 104857600L;

    public RollablePrintStream() {
        roll = false;
        out = System.out;
        close = false;
        path = "stdout";
    }

    public RollablePrintStream(PrintStream out, boolean close) {
        roll = false;
        this.out = out;
        this.close = close;
        path = "out";
    }

    /**
     * A null file falls back to standard output. Otherwise parent directories are created and the
     * file is opened at once, in append mode unless it is already over maxLength.
     */
    public RollablePrintStream(File file) {
        if (file == null) {
            roll = false;
            out = System.out;
            close = false;
            path = "stdout";
        } else {
            roll = true;
            this.file = file;
            this.close = true;
            path = FileUtils.getFilePath(file);
            JvmOnUtils.mkdirsParent(file);
            validate();
        }
    }

    /**
     * Opens the file if no stream exists yet; unlike validate and close, this method is not
     * synchronized.
     */
    @Override
    public void println(String line) {
        if (out == null) {
            validate();
        }
        out.println(line);
    }

    /**
     * Does nothing unless writing to a file. Without an open stream, an oversize file is opened
     * truncated and any other file is opened for appending. With an open stream, it flushes first
     * so file.length() includes buffered bytes; if the file is past maxLength, it is closed and
     * reopened empty, discarding the old content. A file that cannot be opened surfaces as a
     * RuntimeException.
     */
    @Override
    public void validate() {
        synchronized (this) {
            if (roll) {
                try {
                    if (out == null) {
                        if (maxLength >= 0 && file.length() > maxLength) {
                            out = new PrintStream(new FileOutputStream(file, false));
                        } else {
                            out = new PrintStream(new FileOutputStream(file, true));
                        }
                    } else {
                        out.flush();
                        if (maxLength >= 0 && file.length() > maxLength) {
                            out.close();
                            out = new PrintStream(new FileOutputStream(file, false));
                        }
                    }
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (close && out != null) {
                out.close();
            }
        }
    }

    @Override
    public String toString() {
        return "PrintStream{" + path + ", maxLength=" + maxLength + '}';
    }
}
