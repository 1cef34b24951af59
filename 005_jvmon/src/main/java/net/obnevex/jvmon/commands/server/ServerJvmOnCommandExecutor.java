/*
 * Starts a JvmonWebServer for a server command and attaches it to the service's event and value
 * listeners, detaching them again when the web server stops. runAsync submits runSync to the
 * executor inside the workspace taken on the calling thread. runSync builds the server, stores it
 * in a field, registers the listeners and a stop hook, then starts the server asynchronously. The
 * field is the only state shared with onShutDown, which stops the server once one exists.
 */
package net.obnevex.jvmon.commands.server;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.jvmon.service.JvmOnCommandExecutor;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.nuts.core.NWorkspace;

public class ServerJvmOnCommandExecutor implements JvmOnCommandExecutor {

    JvmOnServerCommand command;
    JvmOnServiceImpl service;
    String runId;
    /**
     * Stays null until runSync runs, which is why onShutDown checks for null before stopping.
     */
    JvmonWebServer jvmonWebServer;

    public ServerJvmOnCommandExecutor(JvmOnServiceImpl service, JvmOnServerCommand command, String runId) {
        this.service = service;
        this.command = command;
        this.runId = runId;
    }

    @Override
    public void onShutDown(Instant now) {
        if (jvmonWebServer != null) {
            jvmonWebServer.stop();
        }
    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
        NWorkspace w = NWorkspace.of();
        return executors.submit(new Runnable() {
            @Override
            public void run() {
                w.runWith(()->
                        ServerJvmOnCommandExecutor.this.runSync()
                );
            }
        });

    }

    public void runSync() {
        JvmOnActionContext.doWith(
                new JvmOnActionContext(null, command.getAppId() + "/" + command.getServerId() ),
                () -> {
                    // Assigned to both a local and the field: the stop lambda captures the local,
                    // so it removes this instance's listeners even if the field is later replaced.
                    JvmonWebServer jvmonWebServer = this.jvmonWebServer = new JvmonWebServer(command);
                    service.addEventsListener(jvmonWebServer.getEventsListener());
                    service.addValuesListener(jvmonWebServer.getValuesListener());
                    // The stop hook is registered before startAsync, so the listeners added above
                    // are removed however the server stops.
                    jvmonWebServer.addStopListener(()->{
                        service.removeEventsListener(jvmonWebServer.getEventsListener());
                        service.removeValuesListener(jvmonWebServer.getValuesListener());
                    });
                    jvmonWebServer.startAsync();
                }
        );
    }
}
