/*
 * Gathers commands and shared settings from configs into a GlobalConfig, then runs every command
 * concurrently. The add calls must come before run(), which merges variables and ids into each
 * command, gets one executor per command from the service, starts them all and waits for each. The
 * latest run's list is kept so dispose(), wired to JVM exit by addShutdownHook, can notify each
 * executor.
 */
package net.obnevex.jvmon;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.config.JvmOnConfig;
import net.obnevex.jvmon.service.JvmOnCommandExecutor;
import net.obnevex.jvmon.service.JvmOnServiceImpl;

public class JvmOnApp {

    /**
     * Pairs a command with its executor, which stays null until run() creates it.
     */
    public static class Run {

        JvmOnCommand config;
        JvmOnCommandExecutor executor;

        public Run(JvmOnCommand config) {
            this.config = config;
        }
    }

    /**
     * Generated once per app instance and passed to every executor, across all run() calls.
     */
    final String runId = UUID.randomUUID().toString();
    public final JvmOnServiceImpl service;
    private final GlobalConfig globalConfig = new GlobalConfig();
    /**
     * Runs of the most recent run(); null before the first, so dispose() then does nothing.
     */
    private List<Run> lastRun;

    public JvmOnApp() {
        this.service = new JvmOnServiceImpl();
    }

    /**
     * Later configs win for appId and serverId, vars are merged key by key with later values
     * replacing earlier ones, and commands are appended with nulls skipped; a null config is
     * ignored.
     */
    public void add(JvmOnConfig found) {
        if (found != null) {
            if (found.appId != null) {
                globalConfig.setAppId(found.appId);
            }
            if (found.serverId != null) {
                globalConfig.setServerId(found.serverId);
            }
            if (found.vars != null) {
                if (globalConfig.getVars() == null) {
                    globalConfig.setVars(new Properties());
                }
                for (Map.Entry<Object, Object> e : found.vars.entrySet()) {
                    globalConfig.getVars().put(e.getKey(), e.getValue());
                }
            }
            if (found.commands != null) {
                for (JvmOnCommand command : found.commands) {
                    if (command != null) {
                        globalConfig.getCommands().add(command);
                    }
                }
            }
        }
    }

    public void add(JvmOnCommand config) {
        globalConfig.getCommands().add(config);
    }

    public JvmOnApp addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                JvmOnApp.this.dispose();
            }
        }));
        return this;
    }

    /**
     * Every executor gets the same instant, taken once before the loop.
     */
    public void dispose() {
        Instant now = Instant.now();
        if (lastRun != null) {
            for (Run executor : lastRun) {
                executor.executor.onShutDown(now);
            }
        }
    }

    public void run() {
        List<Run> runs = new ArrayList<Run>();
        lastRun = runs;
        for (JvmOnCommand command : globalConfig.getCommands()) {
            Run r = createOneCommandRun(command);
            r.executor = service.createExecutor(runId, command, globalConfig);
            runs.add(r);
        }
        if (runs.size() > 0) {
            // The pool has as many threads as there are commands; it is created per run() and shut
            // down in finally, which stops new tasks but lets running ones finish.
            ExecutorService s = Executors.newFixedThreadPool(runs.size());
            List<Future<?>> futures = new ArrayList<Future<?>>();
            for (Run executor : runs) {
                futures.add(executor.executor.runAsync(s));
            }
            try {
                // Futures are awaited in submission order; the first failure or interrupt is
                // rethrown as RuntimeException, ending the wait while other tasks keep running.
                for (Future<?> future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    } catch (ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }
            } finally {
                s.shutdown();
            }
        }
    }

    /**
     * Variable precedence, lowest to highest: service global properties, GlobalConfig vars, the
     * command's own vars; e.g. global HOST=a with command HOST=b gives HOST=b. The command itself
     * is changed, so a later run() starts from its already merged vars.
     */
    private Run createOneCommandRun(JvmOnCommand command) {
        Run r = new Run(command);
        Properties props = new Properties();
        props.putAll(service.getGlobalProperties());
        if (globalConfig.getVars() != null) {
            props.putAll(globalConfig.getVars());
        }
        if (command.getVars() != null) {
            props.putAll(command.getVars());
        }
        command.setVars(props);
        // Command ids are filled from the global ones only when unset.
        if (command.getAppId() == null) {
            command.setAppId(globalConfig.getAppId());
        }
        if (command.getServerId() == null) {
            command.setServerId(globalConfig.getServerId());
        }
        return r;
    }

    public boolean isEmpty() {
        return globalConfig.getCommands().isEmpty();
    }
}
