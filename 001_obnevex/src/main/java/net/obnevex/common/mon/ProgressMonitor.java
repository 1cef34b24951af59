package net.obnevex.common.mon;

/**
 * Receives the progress of a long read.
 */
public interface ProgressMonitor {

    /**
     * @param done  bytes read so far
     * @param total expected number of bytes
     */
    void onProgress(long done, long total);
}
