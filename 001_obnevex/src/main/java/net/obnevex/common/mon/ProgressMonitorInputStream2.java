package net.obnevex.common.mon;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read (and skipped) and reports them against the expected length. A null
 * monitor only counts.
 */
public class ProgressMonitorInputStream2 extends FilterInputStream {

    private final long length;
    private final ProgressMonitor monitor;
    private long done;

    public ProgressMonitorInputStream2(InputStream in, long length, ProgressMonitor monitor) {
        super(in);
        this.length = length;
        this.monitor = monitor;
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c >= 0) {
            progress(1);
        }
        return c;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            progress(n);
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = super.skip(n);
        if (s > 0) {
            progress(s);
        }
        return s;
    }

    @Override
    public boolean markSupported() {
        // a reset would make the count wrong
        return false;
    }

    private void progress(long n) {
        done += n;
        if (monitor != null) {
            monitor.onProgress(done, length);
        }
    }
}
