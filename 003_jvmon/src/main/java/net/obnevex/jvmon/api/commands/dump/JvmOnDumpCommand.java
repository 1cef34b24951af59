/*
 * Extends the base command with the settings of a dump: a schedule, output settings, repeat
 * settings, boolean switches, name filters, relabel rules, sources, triggers and an output format.
 * revalidate first applies the base defaults and then fills in the dump fields, rewriting cron
 * aliases and the repeat period into their stored forms and revalidating each trigger and source
 * in turn. clone builds on the base clone by copying every array and each relabel rule, source and
 * trigger, so the copy can be changed without affecting this command.
 */
package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.util.Format;
import net.obnevex.jvmon.util.JvmOnDateUtils;
import net.obnevex.nuts.util.NBlankable;

public class JvmOnDumpCommand extends JvmOnCommand implements Cloneable {

    public String cron = null;
    public String output = null;
    public String outputMaxSize = null;
    /**
     * This is a plain int, so it holds 5 unless set, and revalidate does not touch it.
     */
    public int outputMaxCount = 5;
    public Integer repeatCount;
    public String repeatPeriod;
    public Boolean guiMode;
    public Boolean incremental;
    public Boolean immediate;
    public Boolean gc;
    public String sourceTimeout;
    public String[] search;
    public String[] include;
    public String[] exclude;
    public String[] outputInclude;
    public String[] outputExclude;
    public JvmOnRelabelRule[] relabel;
    public JvmOnSourceConfig[] sources;
    public JvmOnConfigTrigger[] triggers;
    /**
     * Defaults to TREE here, and revalidate restores TREE if it was set to null.
     */
    public Format format = Format.TREE;
    public Boolean consoleMode;

    @Override
    public JvmOnDumpCommand revalidate() {
        // The base defaults run first, so the appId check and its exception happen before any dump
        // field is changed.
        super.revalidate();
        // Aliases are matched ignoring case: each_minute or all_minutes becomes "* * * * *",
        // each_hour or all_hours becomes "0 * * * *", and each_day or all_days becomes "0 0 * *
        // *". Any other value is kept as written.
        if (cron != null) {
            if (cron.equalsIgnoreCase("each_minute") || cron.equalsIgnoreCase("all_minutes")) {
                cron = "* * * * *";
            } else if (cron.equalsIgnoreCase("each_hour") || cron.equalsIgnoreCase("all_hours")) {
                cron = "0 * * * *";
            } else if (cron.equalsIgnoreCase("each_day") || cron.equalsIgnoreCase("all_days")) {
                cron = "0 0 * * *";
            }
        }
        // Each Boolean switch left null becomes false, so after revalidate its getter no longer
        // returns null.
        if (guiMode == null) {
            guiMode = false;
        }
        if (incremental == null) {
            incremental = false;
        }
        if (immediate == null) {
            immediate = false;
        }
        if (gc == null) {
            gc = false;
        }
        if (NBlankable.isBlank(sourceTimeout)) {
            sourceTimeout = "30s";
        }
        // include, exclude and relabel default to empty arrays. search, outputInclude and
        // outputExclude are left as they are and may still be null.
        if (include == null) {
            include = new String[0];
        }
        if (exclude == null) {
            exclude = new String[0];
        }
        if (relabel == null) {
            relabel = new JvmOnRelabelRule[0];
        }

        if (repeatCount == null) {
            repeatCount = -1;
        }
        // A non-blank period is parsed by JvmOnDateUtils.parseMillis and stored back as its
        // millisecond count in decimal. An empty result throws from orElseThrow, and that or any
        // other RuntimeException is caught and rethrown as an IllegalArgumentException. The
        // message still shows the original text because the field is only assigned after parsing
        // succeeds.
        if (NBlankable.isBlank(repeatPeriod)) {
            repeatPeriod = "-1";
        } else {
            try {
                repeatPeriod = String.valueOf(JvmOnDateUtils.parseMillis(repeatPeriod, TimeUnit.MILLISECONDS)
                        .orElseThrow(() -> new IllegalArgumentException("invalid repeat period '" + repeatPeriod + "'")));
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException("invalid repeat period '" + repeatPeriod + "'", ex);
            }
        }
        if (immediate == null) {
            immediate = false;
        }
        if (gc == null) {
            gc = false;
        }
        if (incremental == null) {
            incremental = false;
        }
        // Triggers and sources get empty arrays when null, and then each element is revalidated,
        // which in turn revalidates trigger conditions and notifiers.
        if (this.triggers == null) {
            this.triggers = new JvmOnConfigTrigger[0];
        }
        for (JvmOnConfigTrigger trigger : triggers) {
            trigger.revalidate();
        }

        if (this.sources == null) {
            this.sources = new JvmOnSourceConfig[0];
        }
        for (JvmOnSourceConfig source : sources) {
            source.revalidate();
        }
        if (this.format == null) {
            this.format = Format.TREE;
        }
        return this;
    }

    /**
     * Adds no dump-specific rule, so only the base appId test runs.
     */
    @Override
    public void check() {
        super.check();
    }

    public String getCron() {
        return cron;
    }

    public JvmOnDumpCommand setCron(String cron) {
        this.cron = cron;
        return this;
    }


    public String getOutput() {
        return output;
    }

    public JvmOnDumpCommand setOutput(String output) {
        this.output = output;
        return this;
    }

    public Integer getRepeatCount() {
        return repeatCount;
    }

    public JvmOnDumpCommand setRepeatCount(Integer repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public String getRepeatPeriod() {
        return repeatPeriod;
    }

    public JvmOnDumpCommand setRepeatPeriod(String repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
        return this;
    }

    public Boolean getGuiMode() {
        return guiMode;
    }

    public JvmOnDumpCommand setGuiMode(Boolean guiMode) {
        this.guiMode = guiMode;
        return this;
    }

    public Boolean getIncremental() {
        return incremental;
    }

    public JvmOnDumpCommand setIncremental(Boolean incremental) {
        this.incremental = incremental;
        return this;
    }

    public Boolean getImmediate() {
        return immediate;
    }

    public JvmOnDumpCommand setImmediate(Boolean immediate) {
        this.immediate = immediate;
        return this;
    }

    public Boolean getGc() {
        return gc;
    }

    public JvmOnDumpCommand setGc(Boolean gc) {
        this.gc = gc;
        return this;
    }

    public String[] getSearch() {
        return search;
    }

    /**
     * Stores the given array itself rather than a copy, so later edits by the caller show through.
     * setSources and setTriggers behave the same way.
     */
    public JvmOnDumpCommand setSearch(String... search) {
        this.search = search;
        return this;
    }

    public JvmOnSourceConfig[] getSources() {
        return sources;
    }

    public JvmOnDumpCommand setSources(JvmOnSourceConfig... sources) {
        this.sources = sources;
        return this;
    }

    public JvmOnConfigTrigger[] getTriggers() {
        return triggers;
    }

    public JvmOnDumpCommand setTriggers(JvmOnConfigTrigger[] triggers) {
        this.triggers = triggers;
        return this;
    }

    public Format getFormat() {
        return format;
    }

    public JvmOnDumpCommand setFormat(Format format) {
        this.format = format;
        return this;
    }

    public Boolean getConsoleMode() {
        return consoleMode;
    }

    public JvmOnDumpCommand setConsoleMode(Boolean consoleMode) {
        this.consoleMode = consoleMode;
        return this;
    }

    @Override
    protected JvmOnDumpCommand clone() {
        // The cast holds because the base clone comes from Object.clone, which keeps the runtime
        // class.
        JvmOnDumpCommand c = (JvmOnDumpCommand) super.clone();
        if (c.search != null) {
            c.search = Arrays.copyOf(c.search, c.search.length);
        }
        if (c.include != null) {
            c.include = Arrays.copyOf(c.include, c.include.length);
        }
        if (c.exclude != null) {
            c.exclude = Arrays.copyOf(c.exclude, c.exclude.length);
        }
        if (c.outputInclude != null) {
            c.outputInclude = Arrays.copyOf(c.outputInclude, c.outputInclude.length);
        }
        if (c.outputExclude != null) {
            c.outputExclude = Arrays.copyOf(c.outputExclude, c.outputExclude.length);
        }
        // Element arrays are copied first, and then each non-null entry is replaced by its own
        // copy, so rules, sources and triggers are not shared with this command. Null entries stay
        // null.
        if (c.relabel != null) {
            c.relabel = Arrays.copyOf(c.relabel, c.relabel.length);
            for (int i = 0; i < c.relabel.length; i++) {
                if (c.relabel[i] != null) {
                    c.relabel[i] = c.relabel[i].copy();
                }
            }
        }
        if (c.sources != null) {
            c.sources = Arrays.copyOf(c.sources, c.sources.length);
            for (int i = 0; i < c.sources.length; i++) {
                if (c.sources[i] != null) {
                    c.sources[i] = c.sources[i].copy();
                }
            }
        }
        if (c.triggers != null) {
            c.triggers = Arrays.copyOf(c.triggers, c.triggers.length);
            for (int i = 0; i < c.triggers.length; i++) {
                if (c.triggers[i] != null) {
                    c.triggers[i] = c.triggers[i].copy();
                }
            }
        }
        return c;
    }
}
