/*
 * Runs a dump command from a command context built from the command and the global config. runSync
 * picks one of three schedules: a cron scheduler, a single pass without header or footer, or a
 * sleep loop bounded by the repeat count. Each pass goes through runAction, which writes collected
 * values to a rolling file stream, or to a stream created without a path when no output is set.
 * runAction counts overlapping passes in the shared context, so one extra pass may wait its turn
 * and any further pass is dropped. onShutDown stops the scheduler, closes the file output and
 * writes a header-only ".shutdown" file beside the output.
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
import net.obnevex.jvmon.service.JvmOnService;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnImplUtils;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.NPathPatternRollHelper;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NMsgIntent;
import net.obnevex.nuts.mon.NChronometer;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.util.NBlankable;

public class DumpJvmOnCommandExecutor implements JvmOnCommandExecutor {

    /**
     * Shared by every pass; its currentExecutionCount is read and changed only while synchronized
     * on this executor.
     */
    JvmOnCommandContextImpl configContext;
    /**
     * Set only when output goes to a file, so close() closes only file-backed streams.
     */
    PatternRollablePrintStream tempOut = null;
    JvmOnServiceImpl service;
    /**
     * Reused across passes only in incremental mode, so that each pass prints what changed since the
     * previous one.
     */
    JvmOnActionDataRunnerDump runner;
    /**
     * Non-null only while a cron schedule runs; close() stops it and clears it.
     */
    Scheduler scheduler;

    public DumpJvmOnCommandExecutor(JvmOnServiceImpl service, JvmOnDumpCommand command, GlobalConfig globalConfig, String runId, boolean defaultConsoleMode) {
        this.service = service;
        this.configContext = new JvmOnCommandContextImpl();
        this.configContext.runId = runId;
        this.configContext.defaultConsoleMode = defaultConsoleMode;
        this.configContext.setGlobalConfig(globalConfig);
        this.configContext.setConfig(command);
        // Each executor registers the Oracle pool result post-processor on its own context.
        this.configContext.addResultPostProcessor(new OraclePoolJvmOnResultPostProcessorAdapter());
    }

    @Override
    public void onShutDown(Instant now) {
        // Closing first stops any further cron passes and releases the file stream before the
        // shutdown marker is written.
        close();
        String outputValidPathPattern = getOutputValidPathPattern();
        if (outputValidPathPattern == null) {
            return;
        }
        // The ".shutdown" suffix goes on the resolved pattern, so these files roll and prune apart
        // from regular output, under the same outputMaxCount.
        String outputValidPath = outputValidPathPattern + ".shutdown";
        try {
            NPathPatternRollHelper out = new NPathPatternRollHelper(outputValidPath)
                    .setVariables(configContext.variables())
                    .setMaxFiles(this.configContext.config.outputMaxCount)
                    .setNowResolver(() -> now);
            NPath spath = out.prepareNewFile().mkParentDirs();
            spath.writeString(JvmOnLogUtils.header(now, configContext.runId, configContext.getConfig().getAppId(), configContext.getConfig().getServerId(), null));
            out.prune();
        } catch (Exception ex) {
            log(NMsg.ofC("failed to shutdown : %s", ex).asError());
        }
    }

    /**
     * Returns null when output is blank, which callers take to mean no file output. Otherwise
     * output is resolved against relativePath, or against the current directory when relativePath
     * is null.
     */
    public String getOutputValidPathPattern() {
        if (NBlankable.isBlank(configContext.config.output)) {
            return null;
        }
        return JvmOnUtils.resolveFile(configContext.config.relativePath == null ? new File(".") : new File(configContext.config.relativePath), configContext.config.output, "jmx-mon").getPath();
    }

    @Override
    public Future<?> runAsync(ExecutorService executors) {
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

    /**
     * The service argument is the one stored in the data object, while runAction builds runners
     * from the executor's own service field.
     */
    public void runSync(JvmOnService service) {
        boolean someErrors = false;
        JvmOnActionContext.doWith(new JvmOnActionContext(
                null,
                configContext.getConfig().getAppId() + "/" + configContext.getConfig().getServerId()
        ), () -> {
            // Revalidated on every call, before the enabled flag is read.
            configContext.revalidate();
            if (!configContext.config.getEnabled()) {
                log(NMsg.ofC("Config %s/%s %s.",
                        NMsg.ofStyled(configContext.getConfig().getAppId(), NTextStyle.primary(1)),
                        NMsg.ofStyled(configContext.getConfig().getServerId(), NTextStyle.primary(1)),
                        NMsg.ofStyled("DISABLED", NTextStyle.warn())));
                return;
            }
            PatternRollablePrintStream out = null;
            String outputValidPath = getOutputValidPathPattern();
            // With no output path the stream is made without a pattern; otherwise it rolls under
            // the resolved pattern, using the context variables.
            out = (outputValidPath == null) ? new PatternRollablePrintStream() : new PatternRollablePrintStream(outputValidPath, this.configContext.variables(), 400L * 1024 * 1024, 5);
            out.pruneOldFiles();
            log(NMsg.ofC("running config %s", NMsg.ofStyled(this.configContext.config.getLocation().toString(), NTextStyle.path())));
            log(NMsg.ofC("output to %s", NMsg.ofStyled(out.toString(), NTextStyle.path())));
            // Only the file-backed stream is kept for close(); the pathless one is never closed
            // here.
            if (outputValidPath != null) {
                tempOut = out;
            }
            JvmOnConvertManager convertManager = new DefaultJvmOnConvertManager();
            configContext.check();
            NamePathVisitor visitor = JvmOnImplUtils.createPrintVisitor(configContext.config.format, out);
            // One data object serves every pass of this run, including cron passes on the
            // scheduler's threads.
            JvmOnActionDataImpl data = new JvmOnActionDataImpl()
                    .setService(service)
                    .setVisitor(visitor)
                    .setConvertManager(convertManager)
                    .setNoHeader(false)
                    .setNoFooter(false)
                    .setOut(out)
                    .setConfigContext(configContext);
            int repeatCount = configContext.getConfig().getRepeatCount();
            // The period is held as a string in the config; a non-numeric value throws
            // NumberFormatException before any pass runs.
            long repeatPeriod = Long.parseLong(configContext.getConfig().getRepeatPeriod());

            // Cron mode ignores repeatCount and repeatPeriod; runSync returns right after starting
            // the scheduler, and passes continue until close() stops it.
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
                s.start();
                scheduler = s;
            } else {

                // Both negative means one bare pass; for example repeatCount=-1 and
                // repeatPeriod=-1 print a single dump with no header or footer and return.
                if (repeatCount < 0 && repeatPeriod < 0) {
                    runAction(data.setNoHeader(true).setNoFooter(true));
                    return;
                }
                // A zero or negative period falls back to 3000 ms; for example repeatCount=3 with
                // repeatPeriod=0 sleeps 3000 ms between passes.
                if (repeatPeriod <= 0) {
                    repeatPeriod = 3000;
                }
                long count = 0;
                // The immediate pass counts toward repeatCount: with repeatCount=3 and immediate
                // set there is one pass now and two after sleeps, and without immediate all three
                // come after a sleep.
                if (configContext.config.immediate) {
                    if (repeatCount < 0 || count < repeatCount) {
                        runAction(data);
                        count++;
                    }
                }
                // A negative repeatCount loops until the thread is interrupted.
                while (repeatCount < 0 || count < repeatCount) {
                    try {
                        Thread.sleep(repeatPeriod);
                    } catch (InterruptedException e) {
                        // An interrupt during the sleep ends the loop.
                        break;
                    }
                    runAction(data);
                    count++;
                }
            }
        });
    }

    /**
     * Each resource is cleared after release, so a second call does nothing.
     */
    void close() {
        if (scheduler != null) {
            scheduler.stop();
            scheduler = null;
        }
        if (tempOut != null) {
            tempOut.close();
            tempOut = null;
        }
    }

    /**
     * Prefixes the message with a styled [Dump] tag. The throwable is taken off the inner message
     * and set on the outer one, together with its level, duration and intent.
     */
    private void log(NMsg msg) {
        JvmOnLog.log(NMsg.ofC("[%s] %s", NMsg.ofStyled("Dump", NTextStyle.primary(1)), msg.withThrowable(null))
                .withLevel(msg.level())
                .withThrowable(msg.throwable())
                .withDuration(msg.duration())
                .withDefaultIntent(msg.intent())
        );
    }

    /**
     * Overlap control: cc is the count before this pass. With cc=0 the pass runs at once. With
     * cc=1 it waits 30 s and runs only if the count is back to 1, meaning the earlier pass has
     * finished. With cc of 2 or more it returns at once. The finally block lowers the count on
     * every path, including the skipped ones.
     */
    private void runAction(JvmOnActionData data) {
        JvmOnActionContext.doWith(new JvmOnActionContext(data), () -> {
            log(NMsg.ofC("begin dump").withIntent(NMsgIntent.START));
            int cc = 0;
            NChronometer ch = NChronometer.of();
            synchronized (this) {
                cc = this.configContext.currentExecutionCount;
                this.configContext.currentExecutionCount++;
            }
            try {
                if (cc > 0) {
                    if (cc > 1) {
                        return;
                    }
                    try {
                        // 30 * 1000 ms gives the running pass 30 seconds to finish.
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching the exception cleared, so the
                        // caller can still see it.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    synchronized (this) {
                        if (this.configContext.currentExecutionCount > 1) {
                            log(NMsg.ofStyled(NMsg.ofC("Ignored (another execution has not finished)"), NTextStyle.warn()));
                            return;
                        }
                    }
                }
                ch.start();
                // The first pass always builds a runner; in non-incremental mode every pass gets a
                // fresh runner and with it a fresh tracker.
                if (runner == null || !data.isIncremental()) {
                    runner = new JvmOnActionDataRunnerDump(service, service, data);
                }
                runner.run();
            } finally {
                synchronized (this) {
                    this.configContext.currentExecutionCount--;
                }
                log(NMsg.ofC("finish dump in %s", ch.stop().duration().truncatedToMillis()).withIntent(NMsgIntent.PROGRESS));
                // This runs in the finally block, so the optional GC also follows passes that were
                // skipped.
                if (data.isGc()) {
                    Runtime.getRuntime().gc();
                }
            }
        });
    }
}
