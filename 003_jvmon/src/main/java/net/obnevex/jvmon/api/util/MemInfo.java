package net.obnevex.jvmon.api.util;

/**
 * Heap snapshot of the running JVM, in bytes.
 */
public class MemInfo {
    public long total;
    public long free;
    public long used;
}
