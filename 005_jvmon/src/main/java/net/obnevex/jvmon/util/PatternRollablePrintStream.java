/*
 * Line-oriented logger with three modes: standard output, a caller-supplied stream, or a rolling
 * file whose path comes from an NPathPatternRollHelper. In rolling mode the constructor opens the
 * first file. checkpoint() rolls once the file reaches maxBytes, and each roll closes the stream,
 * opens a freshly timestamped file and prunes older ones. Write and roll methods are synchronized
 * on the instance.
 */
package net.obnevex.jvmon.util;

import java.io.Closeable;
import java.io.PrintStream;
import java.util.function.Function;

import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathOption;

public class PatternRollablePrintStream implements Closeable, JvmOnActionLogger {
    private final boolean rolling;
    private final boolean autoClose;
    private final long maxBytes;   // -1 if disabled
    private String name;
    private PrintStream out;
    private NPathPatternRollHelper pattern;
    private NPath currentFile;

    public PatternRollablePrintStream() {
        this.name = "stdout";
        rolling = false;
        autoClose = false;
        out = System.out;
        maxBytes = -1;
    }

    public PatternRollablePrintStream(PrintStream out,boolean autoClose) {
        this.name = "PrintStream";
        rolling = false;
        this.autoClose = autoClose;
        this.out = out;
        maxBytes = -1;
    }

    public PatternRollablePrintStream(String pattern, Function<String, Object> variables, long maxBytes, int maxFiles) {
        this.name = pattern;
        rolling = true;
        autoClose = true;
        // Zero or negative disables size-based rolling. maxFiles is passed on to the helper, where
        // zero or negative disables pruning.
        this.maxBytes = maxBytes>0?maxBytes:-1;
        this.pattern = new NPathPatternRollHelper(pattern).setVariables(variables).setMaxFiles(maxFiles);
        openNewFile();
    }

    @Override
    public void validate() {
        ensureOpen();
    }

    @Override
    public synchronized void println(String line) {
        ensureOpen();
        out.println(line);
    }

    public synchronized void print(String s) {
        ensureOpen();
        out.print(s);
    }

    public synchronized void printf(String fmt, Object... args) {
        ensureOpen();
        out.printf(fmt, args);
    }

    public void flush() {
        if (out != null) out.flush();
    }

    /**
     * Call this before writing a record to allow size-based rollover.
     */
    public synchronized void checkpoint() {
        if (!rolling) return;
        ensureOpen();
        // The size is checked before a write, so a file can grow past maxBytes by whatever is
        // written after the last check. Without calls to this method, no size rollover happens.
        if (maxBytes > 0 && currentFile!=null && currentFile.getContentLength() >= maxBytes) {
            roll();
        }
    }

    public synchronized void forceRoll() {
        if (!rolling) return;
        roll();
    }

    @Override
    public synchronized void close() {
        // Modes without auto-close never close their stream, so System.out stays open. In rolling
        // mode out becomes null, and the next write reopens a new file through ensureOpen().
        if (this.autoClose) {
            if (out != null) {
                out.flush();
                out.close();
                out = null;
            }
        }
    }

    public synchronized NPath getCurrentFile() {
        return currentFile;
    }

    public String getResolvedPattern() {
        return pattern == null ? null : pattern.getResolvedPattern();
    }

    @Override
    public String toString() {
        return name;
    }

    /* ------------------------- Internals ------------------------- */

    // Double-checked locking
    private void ensureOpen() {
        if (out == null && rolling) {
            synchronized (this) {
                if (out == null) {
                    openNewFile();
                }
            }
        }
    }

    // Must be called under lock (or from single-threaded context)
    private void openNewFile() {
        NPath currentFile1 = pattern.prepareNewFile();
        currentFile1.mkParentDirs();
        // APPEND means a path already in use is continued rather than truncated. For example, two
        // rolls in the same second under yyyyMMdd-HHmmss write to one file.
        out = currentFile1.getPrintStream(NPathOption.APPEND,NPathOption.CREATE);
        currentFile = currentFile1;
    }

    // Must be called under lock
    private void roll() {
        // close current
        out.flush();
        // The old file is closed before the next one opens, and pruning runs last, so the new file
        // already exists and counts among the kept ones.
        out.close();
        out=null;
        currentFile = null;

        // open next
        openNewFile();

        // cleanup older files
        pattern.prune();
    }
    public PatternRollablePrintStream pruneOldFiles() {
        if(pattern!=null) {
            pattern.prune();
        }
        return this;
    }
}
