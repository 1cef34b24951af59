/*
 * Times calls, then sends each sample to a counter and a formatted line to a logger. configure
 * reads a counter list and a log list from the configurator's environment, resolving each name as
 * a bean, and falls back to an in-memory counter; the setters can replace either afterwards. call
 * measures elapsed nanoseconds around the callable and hands them to doLog on both normal return
 * and thrown errors.
 */
package net.obnevex.jvmon.exporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

public class JvmOnPerfWorker {

    private JvmOnPerfCounter counter;
    private JvmOnLogger logger;

    public void configure(JvmOnPerfWorkerConfigurator c) {
        if (c != null) {
            String counters = c.getEnv("jvmOn.counters");
            if (counters != null) {
                // Splits on comma, space or semicolon, so "a, b;;c" yields a, b and c once each
                // after empty pieces are dropped.
                List<String> countersSet = Arrays.stream(counters.trim().split("[, ;]"))
                        .map(x -> x.trim())
                        .filter(x -> x.length() > 0)
                        .distinct()
                        .collect(Collectors.toList());
                for (String s : countersSet) {
                    Object t = null;
                    try {
                        t = c.getBean(s);
                    } catch (Exception e) {
                    }
                    // The first name resolving to a JvmOnPerfCounter wins; names whose lookup
                    // throws or returns another type are skipped.
                    if (t instanceof JvmOnPerfCounter) {
                        this.counter = (JvmOnPerfCounter) t;
                        break;
                    }
                }
            }
            String logs = c.getEnv("jvmOn.logs");
            List<JvmOnLogger> allLoggers = new ArrayList<>();
            if (logs != null) {
                List<String> logsSet = Arrays.stream(logs.trim().split("[, ;]"))
                        .map(x -> x.trim())
                        .filter(x -> x.length() > 0)
                        .distinct()
                        .collect(Collectors.toList());
                for (String s : logsSet) {
                    Object t = null;
                    try {
                        t = c.getBean(s);
                    } catch (Exception e) {
                    }
                    // A bean that is a logger takes precedence; otherwise the name is matched
                    // case-insensitively against the built-in levels, and unknown names are
                    // ignored.
                    if (t instanceof JvmOnLogger) {
                        allLoggers.add((JvmOnLogger) t);
                        continue;
                    }
                    switch (s.toLowerCase()) {
                        case "log":
                        case "info": {
                            allLoggers.add(new DefaultJvmOnLogger(Level.INFO));
                            break;
                        }
                        case "severe": {
                            allLoggers.add(new DefaultJvmOnLogger(Level.SEVERE));
                            break;
                        }
                        case "fine": {
                            allLoggers.add(new DefaultJvmOnLogger(Level.FINE));
                            break;
                        }
                        case "finer": {
                            allLoggers.add(new DefaultJvmOnLogger(Level.FINER));
                            break;
                        }
                        case "finest": {
                            allLoggers.add(new DefaultJvmOnLogger(Level.FINEST));
                            break;
                        }
                    }
                }
            }
            // Zero loggers disables logging, one is used directly, and several are wrapped so each
            // receives every line.
            if (allLoggers.isEmpty()) {
                this.logger = null;
            } else if (allLoggers.size() == 1) {
                this.logger = allLoggers.get(0);
            } else {
                this.logger = new ListJvmOnLogger(allLoggers.toArray(new JvmOnLogger[0]));
            }
        }
        // Runs even with a null configurator, so configure never leaves the counter null; an
        // earlier counter is kept when no bean matches.
        if (counter == null) {
            counter = new JvmOnPerfCounterMem();
        }
    }

    public JvmOnPerfCounter getCounter() {
        return counter;
    }

    public JvmOnPerfWorker setCounter(JvmOnPerfCounter counter) {
        this.counter = counter;
        return this;
    }

    public JvmOnLogger getLogger() {
        return logger;
    }

    public JvmOnPerfWorker setLogger(JvmOnLogger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * The callable's toString becomes the counter name and log method, so distinct toString values
     * produce distinct counter entries.
     */
    public Object call(ThrowableCallable callable) throws Throwable {
        long before = System.nanoTime();
        Object result = null;
        try {
            result = callable.call();
        } catch (Throwable e) {
            long after = System.nanoTime();
            // Failures are recorded with err true and the throwable's text appended, then rethrown
            // unchanged.
            doLog(after - before, callable.toString(), true, "; ERROR : " + e.toString());
            throw e;
        }
        long after = System.nanoTime();
        doLog(after - before, callable.toString(), false, "");
        return result;
    }

    /**
     * Either sink may be null and is then skipped; time is in whatever unit the caller passed,
     * nanoseconds when coming from call.
     */
    public void doLog(long time, String method, boolean err, String other) {
        if (logger != null) {
            StringBuilder sb = new StringBuilder();
            // Yields e.g. "[JvmOnPerfAspect] TIME=1500 METHOD=foo " followed by the extra text,
            // which is empty on success.
            new Formatter(sb).format("[JvmOnPerfAspect] TIME=%s METHOD=%s %s", time, method, other);
            logger.debug(sb.toString());
        }
        if (counter != null) {
            counter.inc(method, time, err);
        }
    }

}
