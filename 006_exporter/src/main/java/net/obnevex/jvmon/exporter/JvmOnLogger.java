/*
 * Single-method sink for the text lines JvmOnPerfWorker formats.
 */
package net.obnevex.jvmon.exporter;

public interface JvmOnLogger {

    void debug(String str);
}
