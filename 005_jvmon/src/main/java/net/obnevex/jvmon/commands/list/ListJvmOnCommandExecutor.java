/*
 * Prints a listing of the JVMs that the service finds, one "vmid<TAB>long name" line each, between
 * a header and a footer that carry the run id, app id, server id and elapsed time. runAsync
 * submits runSync to the given executor inside the workspace taken on the calling thread. runSync
 * does all the work under an action context named "appId/serverId". No state changes between
 * calls, and shutdown has nothing to release.
 */
package net.obnevex.jvmon.commands.list;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.service.JvmOnCommandExecutor;
import net.obnevex.jvmon.service.JvmOnJvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.time.NChronometer;

public class ListJvmOnCommandExecutor implements JvmOnCommandExecutor {

    JvmOnListCommand command;
    JvmOnJvmOnServiceImpl service;
    String runId;

    public ListJvmOnCommandExecutor(JvmOnJvmOnServiceImpl service, JvmOnListCommand command, String runId) {
        this.service = service;
        this.command = command;
        this.runId = runId;
    }

    /**
     * Left empty because the listing finishes inside runSync and holds nothing open.
     */
    @Override
    public void onShutDown(Instant now) {
    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
        // The workspace is taken on the submitting thread and re-entered with runWith on the pool
        // thread, so runSync runs in the caller's workspace.
        NWorkspace w = NWorkspace.of();
        return executors.submit(new Runnable() {
            @Override
            public void run() {
                w.runWith(()->
                        ListJvmOnCommandExecutor.this.runSync()
                        );
            }
        });

    }

    public void runSync() {
        JvmOnActionLogger out = new PatternRollablePrintStream();
        JvmOnActionContext.doWith(
                new JvmOnActionContext(null, command.getAppId() + "/" + command.getServerId() ),
                () -> {
                    Instant now = Instant.now();
                    // The chronometer starts after the header and is stopped before the footer, so
                    // the footer reports only the time spent walking findVms.
                    NChronometer ch = NChronometer.of();
                    out.println(JvmOnLogUtils.header(now, runId, command.getAppId(), command.getServerId(), null));
                    for (JvmOnMonitoredVm vm : service.findVms()) {
                        out.println(vm.getVmid() + "\t" + vm.getLongName());
                    }
                    ch.stop();
                    out.println(JvmOnLogUtils.footer(now, runId, command.getAppId(), command.getServerId(), null, ch));
                });
    }
}
