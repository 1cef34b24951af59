/*
 * Contract for a command that can be started on a caller-supplied executor service and told when
 * the application shuts down.
 */
package net.obnevex.jvmon.service;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public interface JvmOnCommandExecutor{
    void onShutDown(Instant instant);
    Future<?> runAsync(ExecutorService executorService);

}
