/*
 * Gathers the inputs of one dump collection run (time, visitor, conversion manager, name-path
 * filter, post-processors, dump command, values tracker and action data) in a mutable holder whose
 * setters return this for chaining. setData derives four of these from the action data, but the
 * run time, the visitor and the values tracker must each be set on their own; any field not set
 * stays null.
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
     * Stores the action data, then overwrites the convert manager, post-processors, config command
     * and filter from it, so calling one of those setters earlier is undone by a later setData.
     * The data's config must be a JvmOnDumpCommand, or the cast throws ClassCastException before
     * any of the four is set, though data itself is already stored.
     */
    public JvmOnMegaCollectorConfig setData(JvmOnActionData data) {
        this.data = data;
        JvmOnDumpCommand config = (JvmOnDumpCommand) data.getConfig();
        setConvertManager(data.getConvertManager())
                .setPostProcessors(data.getPostProcessors())
                .setConfigCommand(config)
                .setFilter(new JvmOnCompositeNamePathFilter(config.getSearch(), config.include, config.exclude));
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
