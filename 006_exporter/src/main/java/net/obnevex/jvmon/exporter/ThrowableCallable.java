/*
 * Callable variant that may throw any Throwable, used by JvmOnPerfWorker.call.
 */
package net.obnevex.jvmon.exporter;

public interface ThrowableCallable {
    Object call() throws Throwable;
}
