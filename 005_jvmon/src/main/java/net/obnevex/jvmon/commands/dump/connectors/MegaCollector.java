/*
 * Collects one round of monitoring data by running configured sources through a visitor and then
 * letting result post-processors add derived entries. `collect` first prepares the post-processors
 * and the visitor. It then works out which sources the trigger conditions require, adding default
 * source configurations where needed. Each enabled source runs with a `JvmOnSourceRunContextImpl`
 * whose visitor is a `FilteredVisitor` over the caller's visitor. Post-processors then add per-key
 * extra entries, add global extra entries, and finally process the `ValuesTracker`. The visitor's
 * `startVisit` and `endVisit` calls bracket the whole run, including the failure path that throws.
 */
package net.obnevex.jvmon.commands.dump.connectors;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionMulti;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigTrigger;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnMegaCollectorConfig;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.extension.JvmOnExtensions;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.io.JmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.Format;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.api.visitor.NamePathVisitorHelper;
import net.obnevex.jvmon.commands.dump.connectors.collectors.FilteredVisitor;
import net.obnevex.jvmon.commands.dump.extensions.processor.OraclePoolJvmOnResultPostProcessorAdapter;
import net.obnevex.jvmon.io.JmxMonitoredDataReaderImpl;
import net.obnevex.jvmon.util.JvmOnImplUtils;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.util.NNameFormat;

/**
 * A Bean that can be used by Dump to Collect Data
 */
public class MegaCollector {


    /**
     * Kept on the collector instance and handed to every source through the run context's
     * `jvmManager()`.
     */
    private JvmOnJvmManager jvmManager;
    public MegaCollector(JvmOnJvmManager jvmManager) {
        this.jvmManager = jvmManager;
    }

    /**
     * Gathers the non-null required sources of an enabled condition, recursing into the operands
     * of multi-operand conditions. A disabled or null condition contributes nothing, and neither
     * do its operands.
     */
    private Set<JvmOnSourceRequiredSource> requiredSources(JvmOnConfigCondition condition){
        Set<JvmOnSourceRequiredSource> r=new HashSet<>();
        if(condition!=null && condition.isEnabled()){
            if(condition.requireSources!=null){
                for (JvmOnSourceRequiredSource requireSource : condition.requireSources) {
                    if(requireSource!=null) {
                        r.add(requireSource);
                    }
                }
            }
            if(condition instanceof JvmOnConfigConditionMulti){
                for (JvmOnConfigCondition v : ((JvmOnConfigConditionMulti) condition).operands) {
                    r.addAll(requiredSources(v));
                }
            }
        }
        return r;
    }

    /**
     * Null-safe step between a trigger and its condition; a trigger without a condition yields an
     * empty set.
     */
    private Set<JvmOnSourceRequiredSource> requiredSources(JvmOnConfigTrigger trigger){
        Set<JvmOnSourceRequiredSource> r=new HashSet<>();
        if(trigger!=null && trigger.condition!=null){
            r.addAll(requiredSources(trigger.condition));
        }
        return r;
    }

    /**
     * Unions the requirements of every trigger of the command, so two triggers needing the same
     * source are merged as far as the set's equality allows.
     */
    private Set<JvmOnSourceRequiredSource> requiredSources(JvmOnDumpCommand command){
        Set<JvmOnSourceRequiredSource> r=new HashSet<>();
        if(command!=null && command.getTriggers()!=null){
            for (JvmOnConfigTrigger trigger : command.getTriggers()) {
                r.addAll(requiredSources(trigger));
            }
        }
        return r;
    }

    public void collect(
            JvmOnMegaCollectorConfig config
    ) {
        // Fills in the run timestamp when the caller gave none, so every source and the visitor
        // share one `now`.
        if (config.getNow() == null) {
            config.setNow(Instant.now());
        }
        NSession session = NSession.of();
        List<JvmOnResultPostProcessor> postProcessors = new ArrayList<>();
        if (config.getPostProcessors().length > 0) {
            postProcessors.addAll(Arrays.asList(config.getPostProcessors()));
        } else {
            postProcessors.addAll(Arrays.asList(config.getPostProcessors()));
        }
        // Ensures exactly one `OraclePoolJvmOnResultPostProcessorAdapter` is present, adding it
        // only when no instance of that type was supplied.
        if (!postProcessors.stream().anyMatch(x -> x instanceof OraclePoolJvmOnResultPostProcessorAdapter)) {
            postProcessors.add(new OraclePoolJvmOnResultPostProcessorAdapter());
        }
        // Every post-processor is configured with the command before any source runs, because the
        // later post-processing phases rely on that configuration.
        for (JvmOnResultPostProcessor source : postProcessors) {
            source.configure(config.getConfigCommand());
        }
        JvmOnConvertManager convertManager = config.getConvertManager();
        NamePathFilter filter = config.getFilter();
        ValuesTracker valuesTracker = config.getValuesTracker();
        NamePathVisitor visitor = config.getVisitor();
        Instant now = config.getNow();
        // With no visitor supplied, output defaults to a tree-formatted print visitor.
        if (visitor == null) {
            visitor = JvmOnImplUtils.createPrintVisitor(Format.TREE, new PatternRollablePrintStream());
        }
        visitor.startVisit(now);
        boolean interrupted = false;
        // Sources write through this filtered wrapper, while some global post-processor extras go
        // straight to the unfiltered visitor below.
        FilteredVisitor visitor2 = new FilteredVisitor(visitor, filter);
        // The command is revalidated before its sources are read, and each non-null source is
        // revalidated as it is copied into `allSources`.
        config.getConfigCommand().revalidate();

        List<JvmOnSourceConfig> allSources=new ArrayList<>();
        JvmOnSourceConfig[] sources = config.getConfigCommand().getSources();
        if(sources!=null) {
            for (JvmOnSourceConfig source : sources) {
                if (source != null) {
                    source.revalidate();
                    allSources.add(source);
                }
            }
        }
        // each source required by a trigger condition must be satisfied by a configured source,
        // otherwise a default configuration of that source is added
        Set<JvmOnSourceRequiredSource> requiredSources=requiredSources(config.getConfigCommand());
        // Example: requirements {A, B}. A configured source whose `names()` match A, ignoring name
        // format, and whose `acceptRequirement` succeeds is revalidated and satisfies A. B matches
        // nothing, so a default B config is parsed from an empty object and appended, and it is
        // then visited like the others.
        for (JvmOnSourceRequiredSource requiredSource : requiredSources) {
            boolean processed=false;
            for (JvmOnSourceConfig source : allSources) {
                // For each configured source, the requirement must pass two gates: one of its
                // names must match, and then the source must accept the requirement.
                JvmOnSource src = JvmOnExtensions.get().sourceByConfig(source).get();
                boolean namedAccepted=false;
                for (String name : src.names()) {
                    if(NNameFormat.equalsIgnoreFormat(name,requiredSource.getName())){
                        namedAccepted=true;
                        break;
                    }
                }
                if(namedAccepted) {
                    if (src.acceptRequirement(source, requiredSource)) {
                        source.revalidate();
                        processed = true;
                        break;
                    }
                }
            }
            if(!processed){
                JvmOnSource src = JvmOnExtensions.get().sourceByName(requiredSource.getName()).get();
                // The default configuration is built by parsing an empty element object, so it
                // carries only the source's own defaults.
                JvmOnSourceConfig newConfig = src.parse(NElement.ofObject());
                if (src.acceptRequirement(newConfig, requiredSource)) {
                    newConfig.revalidate();
                    allSources.add(newConfig);
                }else{
                    // The visit is closed as interrupted before throwing, so a visitor that was
                    // started is always ended.
                    visitor.endVisit(true, valuesTracker);
                    throw new IllegalArgumentException("Cannot require "+requiredSource);
                }
            }
        }

        // Sources run in list order, configured ones first and then added defaults. Disabled ones
        // are skipped; a `STOP` from any source ends the loop and marks the run interrupted.
        for (JvmOnSourceConfig source : allSources) {
            if (!source.enabled) {
                continue;
            }
            JvmOnSource src = JvmOnExtensions.get().sourceByConfig(source).get();
            JvmOnSourceRunContext jvmOnSourceRunContext = new JvmOnSourceRunContextImpl(visitor2, convertManager, session, config, now, source);
            try {
                IterateOp op = src.visit(jvmOnSourceRunContext);
                if (op == IterateOp.STOP) {
                    interrupted = true;
                    break;
                }
            } catch (Exception e) {
                JvmOnLog.log(NMsg.ofStyled("Error running Source " + src.getClass().getName() + " for " + source + " : " + e.getMessage(), NTextStyle.error()).asError());
            }
        }

        if (postProcessors != null) {
            // Iterates over a snapshot of the tracker's new keys. Each post-processor may return
            // extra entries for a key, and these are visited through the filtered wrapper as
            // non-extra items.
            Set<NamePath> keys = new HashSet<NamePath>(valuesTracker.newKeySet());
            for (NamePath k : keys) {
                for (JvmOnResultPostProcessor postProcessor : postProcessors) {
                    if (postProcessor != null) {
                        Map<NamePath,Object> extraEntries = postProcessor.getExtraEntriesByKey(k, valuesTracker.getNewValue(k), valuesTracker);
                        if (extraEntries != null) {
                            for (Map.Entry<NamePath,Object> ee : extraEntries.entrySet()) {
                                if (NamePathVisitorHelper.visitDefault(null, ee.getKey(), ee.getValue(), ItemType.ANY, visitor2, convertManager, false, session) == IterateOp.STOP) {
                                    interrupted = true;
                                    // This `break` leaves only the current entry loop; the
                                    // remaining processors and keys are still visited.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            for (JvmOnResultPostProcessor postProcessor : postProcessors) {
                if (postProcessor != null) {
                    // Global extras come from the whole tracker and are sent to the unfiltered
                    // visitor with the extra flag set.
                    ExtendedMap<NamePath,Object> extraEntries = postProcessor.getExtraEntries(valuesTracker);
                    if (extraEntries != null) {
                        for (Map.Entry<NamePath,Object> ee : extraEntries.entrySet()) {
                            if (NamePathVisitorHelper.visitDefault(null, ee.getKey(), ee.getValue(), ItemType.ANY, visitor, convertManager, true, session) == IterateOp.STOP) {
                                interrupted = true;
                                break;
                            }
                        }
                    }
                }
            }
            // Result processing runs last, after all extra entries have been visited.
            for (JvmOnResultPostProcessor postProcessor : postProcessors) {
                if (postProcessor != null) {
                    postProcessor.processResult(valuesTracker);
                }
            }
        }
        // Ends the visit, passing whether any source or extra entry returned `STOP`.
        visitor.endVisit(interrupted, valuesTracker);
    }

    /**
     * Per-source view of the run handed to `JvmOnSource.visit`. A new instance is created for each
     * source so that `sourceConfig()` returns that source's configuration.
     */
    private class JvmOnSourceRunContextImpl implements JvmOnSourceRunContext {
        private final FilteredVisitor visitor2;
        private final JvmOnConvertManager convertManager;
        private final NSession session;
        private final JvmOnMegaCollectorConfig config;
        private final Instant now;
        private final JvmOnSourceConfig source;

        public JvmOnSourceRunContextImpl(FilteredVisitor visitor2, JvmOnConvertManager convertManager, NSession session, JvmOnMegaCollectorConfig config, Instant now, JvmOnSourceConfig source) {
            this.visitor2 = visitor2;
            this.convertManager = convertManager;
            this.session = session;
            this.config = config;
            this.now = now;
            this.source = source;
        }

        @Override
        public NamePathVisitor visitor() {
            return visitor2;
        }

        /**
         * Returns no filter, because filtering is already applied by the `FilteredVisitor`
         * returned from `visitor()`.
         */
        @Override
        public NamePathFilter filter() {
            return null;
        }

        @Override
        public JvmOnConvertManager convertManager() {
            return convertManager;
        }

        @Override
        public boolean extra() {
            // Items from sources are reported as regular entries, never as extras.
            return false;
        }

        @Override
        public NSession session() {
            return session;
        }

        @Override
        public JvmOnCommand command() {
            // Reads the command from the action data, not from the collector config's command.
            return data().getConfig();
        }

        @Override
        public JvmOnJvmManager jvmManager() {
            return jvmManager;
        }

        @Override
        public JvmOnActionData data() {
            return config.getData();
        }

        @Override
        public Instant now() {
            return now;
        }

        @Override
        public JvmOnSourceConfig sourceConfig() {
            return source;
        }

        @Override
        public JmxMonitoredDataReader createReader(File file) {
            try {
                return new JmxMonitoredDataReaderImpl(file, null);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
