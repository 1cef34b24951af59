/*
 * Prints a header, then one tab-separated line per VM the service finds (VM id, then long name),
 * then a footer with elapsed time, all inside an action context labelled appId/serverId. runAsync
 * reads the workspace on the calling thread and re-enters it inside the pool task, so runSync runs
 * under the caller's workspace; runSync can also be called directly. onShutDown does nothing,
 * since the listing keeps no resources between calls.
 */
package net.obnevex.jvmon.commands.list;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.service.JvmOnCommandExecutor;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.mon.NChronometer;

public class ListJvmOnCommandExecutor implements JvmOnCommandExecutor {
    JvmOnListCommand command;
    JvmOnServiceImpl service;
    String runId;
    public ListJvmOnCommandExecutor(JvmOnServiceImpl service, JvmOnListCommand command, String runId) {
        this.service = service;
        this.command = command;
        this.runId = runId;
    }

    @Override
    public void onShutDown(Instant now) {
    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
        // Read before submission, on the submitting thread, so the task runs under this workspace
        // rather than whatever the pool thread carries.
        NWorkspace w = NWorkspace.of();
        return executors.submit(new Runnable() {
            @Override
            public void run() {
                w.runWith(()-> runSync());
            }
        });
    }
    public void runSync() {
        JvmOnActionLogger out = new PatternRollablePrintStream();
        // The context label joins the two ids with a slash, e.g. appId "app1" and serverId "srv2"
        // give "app1/srv2"; the first argument is left null.
        JvmOnActionContext.doWith(new JvmOnActionContext(
                null,
                command.getAppId() + "/" + command.getServerId()
        ), () -> {
            Instant now = Instant.now();
            NChronometer ch = NChronometer.of();
            out.println(JvmOnLogUtils.header(now,runId, command.getAppId(), command.getServerId(), null));
            // Each VM gets one line, e.g. "1234\tcom.example.Main"; an empty result prints only
            // header and footer.
            for (JvmOnMonitoredVm vm : service.findVms()) {
                out.println(vm.getVmid() + "\t" + vm.getLongName());
            }

            // Stopped before the footer is built so the reported duration covers the header and
            // the VM listing only.
            ch.stop();
            out.println(JvmOnLogUtils.footer(now,runId, command.getAppId(), command.getServerId(), null, ch));
        });
    }
}
