/*
 * Runs a config command by printing the command itself as JSON. runAsync captures the NWorkspace
 * of the calling thread and submits a task that runs runSync inside it, so the pool thread works
 * in the caller's workspace. runSync prints inside a JvmOnActionContext labelled appId/serverId,
 * and onShutDown does nothing.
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
import net.obnevex.jvmon.service.JvmOnJvmOnServiceImpl;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NWorkspace;

public class ConfigJvmOnCommandExecutor  implements JvmOnCommandExecutor {
    JvmOnConfigCommand command;
    JvmOnJvmOnServiceImpl service;
    String runId;
    public ConfigJvmOnCommandExecutor(JvmOnJvmOnServiceImpl service,JvmOnConfigCommand command,String runId) {
        this.service=service;
        this.command = command;
        this.runId=runId;
    }

    @Override
    public void onShutDown(Instant now) {

    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
        // Taken on the submitting thread before submit, because run executes later on an executor
        // thread.
        NWorkspace w = NWorkspace.of();
        return executors.submit(new Runnable() {
            @Override
            public void run() {
                w.runWith(()-> runSync());
            }
        });
    }

    public void runSync() {
        JvmOnActionLogger out=new PatternRollablePrintStream();
        // The print runs inside doWith, so a context labelled appId/serverId (for example
        // app1/srv2) is in effect while the dumpJSON output is written.
        JvmOnActionContext.doWith(new JvmOnActionContext(null,command.getAppId()+"/"+command.getServerId()),()->{
            out.println(ConfigMarshaller.dumpJSON(command));
        });
    }
}
