/*
 * Holds the settings of a dump command and brings them into a normal form. revalidate first runs
 * the parent's revalidation. It then expands cron aliases, replaces null flags and arrays with
 * defaults, turns repeatPeriod into a millisecond count, and revalidates each trigger and source
 * in turn. Fields such as the flags, triggers and sources can still be null until revalidate has
 * run. clone gives a copy whose arrays and source and trigger entries are not shared with the
 * original, so either can be changed without touching the other. Setters return the instance so
 * calls can be chained.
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
    public int outputMaxCount = 5;
    /**
     * Null until revalidate, which sets it to -1 when nothing was given.
     */
    public Integer repeatCount;
    /**
     * After revalidate this holds a millisecond count written as decimal text, or "-1" when it was
     * null or blank.
     */
    public String repeatPeriod;
    public Boolean guiMode;
    public Boolean incremental;
    public Boolean immediate;
    public Boolean gc;
    public String[] search;
    public JvmOnSourceConfig[] sources;
    public JvmOnConfigTrigger[] triggers;
    public Format format = Format.TREE;
    public Boolean consoleMode;

    @Override
    public JvmOnDumpCommand revalidate() {
        super.revalidate();
        // Only the six alias words are rewritten, and they are matched ignoring case. Any other
        // text, including a real cron expression, is kept as given. For example, "Each_Day"
        // becomes "0 0 * * *", which is minute 0 of hour 0 every day.
        if (cron != null) {
            if (cron.equalsIgnoreCase("each_minute") || cron.equalsIgnoreCase("all_minutes")) {
                cron = "* * * * *";
            } else if (cron.equalsIgnoreCase("each_hour") || cron.equalsIgnoreCase("all_hours")) {
                cron = "0 * * * *";
            } else if (cron.equalsIgnoreCase("each_day") || cron.equalsIgnoreCase("all_days")) {
                cron = "0 0 * * *";
            }
        }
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
        if (repeatCount == null) {
            repeatCount = -1;
        }
        // A non-blank value is parsed by JvmOnDateUtils.parseMillis with milliseconds as the unit.
        // The number read through get() is stored back as text, so later readers see plain
        // milliseconds.
        if (NBlankable.isBlank(repeatPeriod)) {
            repeatPeriod = "-1";
        } else {
            repeatPeriod = String.valueOf(JvmOnDateUtils.parseMillis(repeatPeriod, TimeUnit.MILLISECONDS).get());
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
        // Null is replaced with an empty array so the loop below and later readers can iterate
        // without a null check.
        if (triggers == null) {
            triggers = new JvmOnConfigTrigger[0];
        }
        // Each nested trigger and source is revalidated in place, so one call normalizes the whole
        // command tree.
        for (JvmOnConfigTrigger trigger : triggers) {
            trigger.revalidate();
        }
        if (sources == null) {
            sources = new JvmOnSourceConfig[0];
        }
        for (JvmOnSourceConfig source : sources) {
            source.revalidate();
        }
        if (format == null) {
            format = Format.TREE;
        }
        // Returns the same instance so the call can be chained after construction or parsing.
        return this;
    }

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
     * Keeps the array passed in rather than a copy, so later changes to an array the caller built
     * show through.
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
        JvmOnDumpCommand c = (JvmOnDumpCommand) super.clone();
        if (c.search != null) {
            c.search = Arrays.copyOf(c.search, c.search.length);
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
