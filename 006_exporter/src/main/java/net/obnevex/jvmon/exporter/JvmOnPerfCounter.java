/*
 * Receives one timing sample per call: a name, an elapsed time and an error flag.
 */
package net.obnevex.jvmon.exporter;

public interface JvmOnPerfCounter {
    void inc(String name,long time,boolean err);
}
