/*
 * Prints the config command as JSON, either on the caller's thread through runSync or as a task
 * submitted to an executor through runAsync. runAsync takes the current workspace on the
 * submitting thread and re-enters it inside the pooled task before calling runSync. runSync wraps
 * the output in an action context labelled appId/serverId. onShutDown has nothing to release.
 */
package net.obnevex.jvmon.commands.config;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.commands.config.JvmOnConfigCommand;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;
import net.obnevex.jvmon.service.JvmOnCommandExecutor;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NWorkspace;

public class ConfigJvmOnCommandExecutor implements JvmOnCommandExecutor {

    JvmOnConfigCommand command;
    JvmOnServiceImpl service;
    String runId;

    public ConfigJvmOnCommandExecutor(JvmOnServiceImpl service, JvmOnConfigCommand command, String runId) {
        this.service = service;
        this.command = command;
        this.runId = runId;
    }

    @Override
    public void onShutDown(Instant now) {

    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
        // Taken here, on the submitting thread, because the task itself runs on an executor thread
        // and calls runWith to install this same workspace there.
        NWorkspace w = NWorkspace.of();
        return executors.submit(new Runnable() {
            @Override
            public void run() {
                w.runWith(() -> {
                    runSync();
                });
            }
        });
    }

    public void runSync() {
        JvmOnActionLogger out = new PatternRollablePrintStream();
        // The label is the app id and server id joined by a slash, so "shop"/"node1" gives
        // "shop/node1".
        JvmOnActionContext.doWith(new JvmOnActionContext(
                null,
                command.getAppId() + "/" + command.getServerId()
        ), () -> {
            out.println(ConfigMarshaller.dumpJSON(command));
        });
    }
}
