/*
 * Carries the objects that one collection run works with: the time of the run, a visitor, a
 * converter, a name-path filter, post-processors, the dump command, a values tracker and the
 * action data. The fields are package-private, so classes in this package can read them without
 * the getters. setData fills several fields from the action data at once. now, visitor and
 * valuesTracker must be set on their own.
 */
package net.obnevex.jvmon.api.commands.dump.run;

import java.time.Instant;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;

public class JvmOnMegaCollectorConfig {

    Instant now;
    NamePathVisitor visitor;
    JvmOnConvertManager convertManager;
    NamePathFilter filter;
    JvmOnResultPostProcessor[] postProcessors;
    JvmOnDumpCommand configCommand;
    ValuesTracker valuesTracker;
    JvmOnActionData data;

    public JvmOnActionData getData() {
        return data;
    }

    /**
     * Reads the convert manager, post-processors and config from data, then overwrites those
     * fields and the filter. Values given to those setters earlier are lost, so call the setters
     * after this to override them. The config must be a JvmOnDumpCommand, or the cast throws
     * ClassCastException.
     */
    public JvmOnMegaCollectorConfig setData(JvmOnActionData data) {
        this.data = data;
        JvmOnDumpCommand config = (JvmOnDumpCommand) data.getConfig();
        setConvertManager(data.getConvertManager())
                .setPostProcessors(data.getPostProcessors())
                .setConfigCommand(config)
        .setFilter(new JvmOnSearchListNamePathFilter(config.getSearch()));
        return this;
    }

    public JvmOnDumpCommand getConfigCommand() {
        return configCommand;
    }

    public JvmOnMegaCollectorConfig setConfigCommand(JvmOnDumpCommand configCommand) {
        this.configCommand = configCommand;
        return this;
    }

    public JvmOnMegaCollectorConfig setNow(Instant now) {
        this.now = now;
        return this;
    }

    public JvmOnMegaCollectorConfig setVisitor(NamePathVisitor visitor) {
        this.visitor = visitor;
        return this;
    }

    public JvmOnMegaCollectorConfig setConvertManager(JvmOnConvertManager convertManager) {
        this.convertManager = convertManager;
        return this;
    }

    public JvmOnMegaCollectorConfig setFilter(NamePathFilter filter) {
        this.filter = filter;
        return this;
    }

    public JvmOnMegaCollectorConfig setPostProcessors(JvmOnResultPostProcessor[] postProcessors) {
        this.postProcessors = postProcessors;
        return this;
    }

    public JvmOnMegaCollectorConfig setValuesTracker(ValuesTracker valuesTracker) {
        this.valuesTracker = valuesTracker;
        return this;
    }

    public Instant getNow() {
        return now;
    }

    public NamePathVisitor getVisitor() {
        return visitor;
    }

    public JvmOnConvertManager getConvertManager() {
        return convertManager;
    }

    public NamePathFilter getFilter() {
        return filter;
    }

    public JvmOnResultPostProcessor[] getPostProcessors() {
        return postProcessors;
    }

    public ValuesTracker getValuesTracker() {
        return valuesTracker;
    }

}
