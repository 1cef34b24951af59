/*
 * Runs one configured dump command for a single app/server pair, once, in a loop or on a cron
 * schedule, and stops it at shutdown. runAsync submits runSync to a pool. runSync opens the output
 * stream and builds one JvmOnActionDataImpl, then hands it to runAction for each run. runAction
 * uses the shared configContext.currentExecutionCount to keep runs from piling up. onShutDown
 * stops the scheduler that runSync stored, closes the output that runSync kept in tempOut, and
 * writes a rolled ".shutdown" marker file with a header.
 */
package net.obnevex.jvmon.commands.dump;

import it.sauronsoftware.cron4j.Scheduler;

import java.io.File;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.commands.dump.connectors.formatters.DefaultJvmOnConvertManager;
import net.obnevex.jvmon.commands.dump.extensions.processor.OraclePoolJvmOnResultPostProcessorAdapter;
import net.obnevex.jvmon.commands.dump.run.JvmOnCommandContextImpl;
import net.obnevex.jvmon.service.JvmOnCommandExecutor;
import net.obnevex.jvmon.service.JvmOnJvmOnService;
import net.obnevex.jvmon.service.JvmOnJvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnImplUtils;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.NPathPatternRollHelper;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.time.NChronometer;
import net.obnevex.nuts.util.NBlankable;

public class DumpJvmOnCommandExecutor implements JvmOnCommandExecutor {

    JvmOnCommandContextImpl configContext;
    PatternRollablePrintStream tempOut = null;
    JvmOnJvmOnServiceImpl service;
    /**
     * Written by runSync on a worker thread and read by onShutDown on another thread, so it is
     * volatile; null means no cron schedule is active.
     */
    private volatile Scheduler scheduler;

    public DumpJvmOnCommandExecutor(JvmOnJvmOnServiceImpl service, JvmOnDumpCommand command, GlobalConfig globalConfig, String runId, boolean defaultConsoleMode) {
        this.service = service;
        this.configContext = new JvmOnCommandContextImpl();
        this.configContext.runId = runId;
        this.configContext.defaultConsoleMode = defaultConsoleMode;
        this.configContext.setGlobalConfig(globalConfig);
        this.configContext.setConfig(command);
        this.configContext.addResultPostProcessor(new OraclePoolJvmOnResultPostProcessorAdapter());
    }

    @Override
    public void onShutDown(Instant now) {
        // Reading into a local and clearing the field before stop() means a repeated shutdown call
        // finds null and does not stop the same scheduler twice.
        Scheduler sc = scheduler;
        if (sc != null) {
            scheduler = null;
            sc.stop();
        }
        close();
        // With no file output configured there is nothing to mark, so only the scheduler stop and
        // stream close happen.
        String outputValidPathPattern = getOutputValidPathPattern();
        if (outputValidPathPattern == null) {
            return;
        }
        // The marker reuses the output pattern with ".shutdown" added, so it rolls and prunes
        // beside the normal output, but the file count is capped at outputMaxCount.
        String outputValidPath = outputValidPathPattern + ".shutdown";
        try {
            NPathPatternRollHelper out = new NPathPatternRollHelper(outputValidPath)
                .setVariables(configContext.variables())
                .setMaxFiles(configContext.config.outputMaxCount)
                .setNowResolver(() -> now);
            NPath spath = out.prepareNewFile().mkParentDirs();
            spath.writeString(JvmOnLogUtils.header(now, configContext.runId, configContext.getConfig().getAppId(), configContext.getConfig().getServerId(), null));
            out.prune();
        } catch (Exception ex) {
            JvmOnLog.log(NMsg.ofC("failed to shutdown : %s", ex).asError());
        }
    }

    public String getOutputValidPathPattern() {
        // A blank output setting means console output; runSync treats the null result that way.
        if (NBlankable.isBlank(configContext.config.output)) {
            return null;
        }
        // Relative targets are resolved against relativePath when set, else against the current
        // working directory.
        return JvmOnUtils.resolveFile(
                //to resolve relative path
                configContext.config.relativePath == null ? new File(".") : new File(configContext.config.relativePath),
                //target file
                configContext.config.output, "jmx-mon").getPath();
    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
        // The workspace is captured on the submitting thread, and runWith re-enters it on the pool
        // thread before runSync runs.
        NWorkspace w = NWorkspace.of();
        return executors.submit(new Runnable() {
            @Override
            public void run() {
                w.runWith(() -> {
                    runSync(service);
                });
            }
        });
    }

    public void runSync(JvmOnJvmOnService service) {
        boolean someErrors = false;
        // Everything below runs inside an action context labelled "appId/serverId".
        JvmOnActionContext.doWith(new JvmOnActionContext(null, configContext.getConfig().getAppId() + "/" + configContext.getConfig().getServerId()), ()
                -> {
            // Config is revalidated before the enabled flag is read, so a disabled config is
            // reported and skipped with no output opened.
            configContext.revalidate();
            if (!configContext.config.getEnabled()) {
                JvmOnLog.log(NMsg.ofC("Config %s/%s %s.",
                        NMsg.ofStyled(configContext.getConfig().getAppId(), NTextStyle.primary(1)),
                        NMsg.ofStyled(configContext.getConfig().getServerId(), NTextStyle.primary(1)),
                        NMsg.ofStyled("DISABLED", NTextStyle.warn())));
                return;
            }
            PatternRollablePrintStream out = null;
            String outputValidPath = getOutputValidPathPattern();
            if (outputValidPath == null) {
                out = new PatternRollablePrintStream();
            } else {
                // File output gets a rolling stream built from the pattern, with 400L * 1024 *
                // 1024 = 419,430,400 and 5 as its limit arguments.
                out = new PatternRollablePrintStream(outputValidPath, configContext.variables(), 400L * 1024 * 1024, 5);
            }
            out.pruneOldFiles();
            JvmOnLog.log(NMsg.ofC("running config %s", NMsg.ofStyled(configContext.config.getLocation().toString(), NTextStyle.path())));
            JvmOnLog.log(NMsg.ofC("output to %s", NMsg.ofStyled(out.toString(), NTextStyle.path())));
            // Only file streams are kept for close(); a console stream is never stored there.
            if (outputValidPath != null) {
                tempOut = out;
            }

            JvmOnConvertManager convertManager = new DefaultJvmOnConvertManager();
            configContext.check();
            NamePathVisitor visitor = JvmOnImplUtils.createPrintVisitor(configContext.config.format, out);

            JvmOnActionDataImpl data = new JvmOnActionDataImpl()
                    .setService(service)
                    .setVisitor(visitor)
                    .setConvertManager(convertManager)
                    .setNoHeader(false)
                    .setNoFooter(false)
                    .setOut(out)
                    .setConfigContext(configContext);
            int repeatCount = configContext.getConfig().getRepeatCount();
            // repeatPeriod is held as a string and must parse as a long, so a non-numeric or null
            // value throws here before any run.
            long repeatPeriod = Long.parseLong(configContext.getConfig().getRepeatPeriod());
            // A cron expression takes priority over repeat settings; with immediate set, one run
            // happens on this thread before the schedule starts.
            if (!NBlankable.isBlank(configContext.config.cron)) {
                if (configContext.config.immediate) {
                    runAction(data);
                }
                Scheduler s = new Scheduler();
                s.schedule(configContext.config.cron, new Runnable() {
                    @Override
                    public void run() {
                        runAction(data);
                    }
                });
                // runSync returns once the scheduler has started, and later runs fire on the
                // scheduler's threads until onShutDown stops it.
                s.start();
                scheduler = s;
            } else if (repeatCount >= 0 || repeatPeriod >= 0) {
                long repeatPeriod0 = repeatPeriod;
                // A period of zero or less falls back to 3000 ms, e.g. repeatCount 2 and period 0
                // gives two runs 3 s apart.
                if (repeatPeriod0 <= 0) {
                    repeatPeriod0 = 3000;
                }
                long count = 0;
                // With immediate set the first run happens with no delay, e.g. repeatCount 3 gives
                // a run now and then two more, one after each sleep.
                if (configContext.config.immediate && (repeatCount < 0 || count < repeatCount)) {
                    runAction(data);
                    count++;
                }
                while (repeatCount < 0 || count < repeatCount) {
                    try {
                        Thread.sleep(repeatPeriod0);
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of an endless loop (repeatCount below
                        // 0); it ends the loop without running again.
                        break;
                    }
                    runAction(data);
                    count++;
                }
            } else {
                // A single run prints neither header nor footer.
                runAction(data.setNoHeader(true).setNoFooter(true));
            }
        });
    }

    void close() {
        if (tempOut != null) {
            tempOut.close();
            tempOut = null;
        }
    }

    private void runAction(JvmOnActionData data) {
        JvmOnActionContext.doWith(new JvmOnActionContext(data), () -> {
            JvmOnLog.log(NMsg.ofC("begin  run command %s", data.getConfig().getClass().getSimpleName()));
            int cc = 0;
            NChronometer ch = NChronometer.of();
            // The counter is shared by all run threads for this executor, so reading and bumping
            // it are done under the same lock as the decrement.
            synchronized (this) {
                cc = configContext.currentExecutionCount;
                configContext.currentExecutionCount++;
            }
            try {
                // cc is the number of runs already in progress. With 0 it runs at once, with 2 or
                // more it quits, and with exactly 1 it waits 30 s for the other run to end.
                if (cc > 0) {
                    if (cc > 1) {
                        return;
                    }
                    try {
                        Thread.sleep(30_000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    synchronized (this) {
                        // The count includes this call, so a value above 1 after the wait means
                        // the earlier run is still going. For example, with A running, B waits,
                        // and if A ends within 30 s the count drops to 1 and B runs.
                        if (configContext.currentExecutionCount > 1) {
                            JvmOnLog.log(NMsg.ofStyled(NMsg.ofC("Ignored (another execution has not finished)"), NTextStyle.warn()));
                            return;
                        }
                    }
                }
                ch.start();
                new JvmOnActionDataRunnerDump(service, service, data).run();
            } finally {
                synchronized (this) {
                    configContext.currentExecutionCount--;
                }
                JvmOnLog.log(NMsg.ofC("finish run command %s : %s", data.getConfig().getClass().getSimpleName(), ch.stop().duration().truncatedToMillis()));
                if (data.isGc()) {
                    Runtime.getRuntime().gc();
                }
            }
        });
    }
}
