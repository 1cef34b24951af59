/*
 * Supplies configure with environment strings and named bean lookups.
 */
package net.obnevex.jvmon.exporter;

public interface JvmOnPerfWorkerConfigurator {
    String getEnv(String name);

    Object getBean(String name);
}
