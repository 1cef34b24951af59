/*
 * Runs one collection pass for a dump command and streams every value to a visitor. collect first
 * prepares the post-processors, then revalidates the configured sources. It then makes sure each
 * source named by an enabled trigger condition is present, auto-creating a config when none
 * accepts the requirement. Next it visits every enabled source through a filtered visitor, and
 * finally lets the post-processors add derived entries and process the values tracker. The visitor
 * is started once and ended once, either normally or just before the exception thrown for a
 * requirement that cannot be met. The JVM manager given to the constructor is exposed to sources
 * through a per-source run context.
 */
package net.obnevex.jvmon.commands.dump.connectors;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionMulti;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigTrigger;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnMegaCollectorConfig;
import net.obnevex.jvmon.api.event.JvmOnParam;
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
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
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
import net.obnevex.nuts.util.NStringUtils;

public class MegaCollector {
    /**
     * Shared by every run context built by collect and returned from its jvmManager method.
     */
    private JvmOnJvmManager jvmManager;

    public MegaCollector(JvmOnJvmManager jvmManager) {
        this.jvmManager = jvmManager;
    }

    /**
     * Gathers the non-null required sources of an enabled condition, recursing into the operands
     * of a multi-condition. A null or disabled condition yields an empty set, and its operands are
     * not inspected either. Duplicates collapse through the set's equals.
     */
    private Set<JvmOnSourceRequiredSource> requiredSources(JvmOnConfigCondition condition) {
        Set<JvmOnSourceRequiredSource> result = new HashSet<>();
        if (condition != null && condition.isEnabled()) {
            if (condition.requireSources != null) {
                for (JvmOnSourceRequiredSource requireSource : condition.requireSources) {
                    if (requireSource != null) {
                        result.add(requireSource);
                    }
                }
            }
            if (condition instanceof JvmOnConfigConditionMulti) {
                for (JvmOnConfigCondition v : ((JvmOnConfigConditionMulti) condition).operands) {
                    result.addAll(requiredSources(v));
                }
            }
        }
        return result;
    }

    /**
     * A trigger without a condition requires nothing and yields an empty set.
     */
    private Set<JvmOnSourceRequiredSource> requiredSources(JvmOnConfigTrigger trigger) {
        Set<JvmOnSourceRequiredSource> result = new HashSet<>();
        if (trigger != null && trigger.condition != null) {
            result.addAll(requiredSources(trigger.condition));
        }
        return result;
    }

    /**
     * Inverts triggers into a map from required source to the triggers needing it, in first-seen
     * order. For example, trigger A requiring {jmx} and trigger B requiring {jmx, os} give {jmx:
     * [A, B], os: [B]}. A trigger is listed at most once per source, because each trigger's
     * requirements are a set.
     */
    private Map<JvmOnSourceRequiredSource, List<JvmOnConfigTrigger>> requiredSources(JvmOnDumpCommand command) {
        Map<JvmOnSourceRequiredSource, List<JvmOnConfigTrigger>> result = new LinkedHashMap<>();
        if (command != null && command.getTriggers() != null) {
            for (JvmOnConfigTrigger trigger : command.getTriggers()) {
                for (JvmOnSourceRequiredSource s : requiredSources(trigger)) {
                    result.computeIfAbsent(s, x -> new ArrayList<>()).add(trigger);
                }
            }
        }
        return result;
    }


    /**
     * The steps run in a fixed order: post-processor setup, source revalidation, requirement
     * resolution, source visits, post-processing, then endVisit. If no config accepts a
     * requirement and a fresh config also refuses it, an IllegalArgumentException is thrown after
     * the visitor is ended as interrupted.
     */
    public void collect(JvmOnMegaCollectorConfig config) {
        // Fills in the timestamp when it is missing, so every source and the visitor see the same
        // instant.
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
        // Appends an OraclePool adapter only when the list has none, so a caller-supplied one is
        // not duplicated.
        if (postProcessors.stream().noneMatch(x -> x instanceof OraclePoolJvmOnResultPostProcessorAdapter)) {
            postProcessors.add(new OraclePoolJvmOnResultPostProcessorAdapter());
        }
        // Each post-processor is configured with the command before any values are collected.
        for (JvmOnResultPostProcessor source : postProcessors) {
            source.configure(config.getConfigCommand());
        }

        JvmOnConvertManager convertManager = config.getConvertManager();
        NamePathFilter filter = config.getFilter();
        ValuesTracker valuesTracker = config.getValuesTracker();
        NamePathVisitor visitor = config.getVisitor();
        Instant now = config.getNow();

        // Without a caller visitor, output goes to a tree-format print visitor.
        if (visitor == null) {
            visitor = JvmOnImplUtils.createPrintVisitor(Format.TREE, new PatternRollablePrintStream());
        }
        // startVisit comes before any value is visited; both exit paths below call endVisit.
        visitor.startVisit(now);
        boolean interrupted = false;
        // Sources and per-key extra entries pass through this wrapper, which applies the config's
        // filter. The aggregate extra entries further down bypass it.
        FilteredVisitor visitor2 = new FilteredVisitor(visitor, filter);
        // The command and each non-null source are revalidated before their requirements are
        // matched. Null source entries are dropped.
        config.getConfigCommand().revalidate();
        List<JvmOnSourceConfig> allSources=new ArrayList<>();
        JvmOnSourceConfig[] sources = config.getConfigCommand().getSources();
        if (sources!=null) {
            for (JvmOnSourceConfig source : sources) {
                if (source!=null) {
                    source.revalidate();
                    allSources.add(source);
                }
            }
        }
        Map<JvmOnSourceRequiredSource, List<JvmOnConfigTrigger>> requiredSources = requiredSources(config.getConfigCommand());
        for (Map.Entry<JvmOnSourceRequiredSource, List<JvmOnConfigTrigger>> entry : requiredSources.entrySet()) {
            JvmOnSourceRequiredSource requiredSource = entry.getKey();
            boolean processed=false;
            // Looks for an existing config whose source has a name that matches the requirement
            // ignoring format and whose source accepts the requirement. The first match satisfies
            // it, gets revalidated, and ends the search.
            for (JvmOnSourceConfig source : allSources) {
                JvmOnSource src = JvmOnExtensions.get().sourceByConfig(source).get();
                boolean namedAccepted = false;
                for (String name : src.names()) {
                    if (NNameFormat.equalsIgnoreFormat(name, requiredSource.getName())) {
                        namedAccepted=true;
                        break;
                    }
                }
                if(namedAccepted){
                    if (src.acceptRequirement(source, requiredSource)) {
                        source.revalidate();
                        processed=true;
                        break;
                    }
                }
            }
            // No existing config fit, so the source is looked up by name and a config is parsed
            // from an empty object element. If that config accepts, the source is auto-enabled and
            // logged with the ids of the requiring triggers; each id falls back to the condition
            // id when the trigger id is blank.
            if(!processed){
                JvmOnSource src = JvmOnExtensions.get().sourceByName(requiredSource.getName()).get();
                JvmOnSourceConfig newConfig = src.parse(NElement.ofObject());
                if(src.acceptRequirement(newConfig, requiredSource)) {
                    newConfig.revalidate();
                    JvmOnLog.log(NMsg.ofC("%s Source %s, required by triggers %s",
                            NMsg.ofStyledSuccess("Auto Enable"),
                            NMsg.ofStyledPrimary1(src.names()[0]),
                            entry.getValue().stream().map(x-> NStringUtils.firstNonBlank(x.id,x.condition.id)).collect(Collectors.toList())
                    ));
                    allSources.add(newConfig);
                    continue;
                }
                // Ends the visit as interrupted before aborting, so the visitor started above is
                // still closed.
                visitor.endVisit(true, valuesTracker);
                throw new IllegalArgumentException("Cannot require "+requiredSource);

            }
        }

        // Visits each enabled source, including any auto-created ones, with its own run context. A
        // STOP result skips the remaining sources but still lets post-processing run. An exception
        // is only logged, and the loop moves on to the next source.
        for (JvmOnSourceConfig source : allSources) {
            if (!source.enabled) {
                continue;
            }
            JvmOnSource src = JvmOnExtensions.get().sourceByConfig(source).get();
            JvmOnSourceRunContext jvmOnSourceRunContext = new JvmOnSourceRunContextImpl(visitor2, convertManager, session, config, now, source);
            try {
                JvmOnIterateOp result = src.visit(jvmOnSourceRunContext);
                if (result == JvmOnIterateOp.STOP) {
                    interrupted = true;
                    break;
                }
            } catch (Exception e) {
                JvmOnLog.log(NMsg.ofStyled("Error running Source " + src.getClass().getName() + " for " + source + " : " + e.getMessage(), NTextStyle.error()).asError());
            }
        }

        if (postProcessors != null) {
            // Walks a fixed snapshot of the keys the tracker recorded while the sources ran.
            Set<JvmOnParam> keys = new HashSet<>(valuesTracker.newKeySet());
            for (JvmOnParam key : keys) {
                for (JvmOnResultPostProcessor postProcessor : postProcessors) {
                    if (postProcessor != null) {
                        Map<JvmOnParam, Object> extraEntries = postProcessor.getExtraEntriesByKey(key, valuesTracker.getNewValue(key), valuesTracker);
                        if (extraEntries != null) {
                            // A STOP ends only this processor's entries for this key. The other
                            // processors and keys are still visited, and the interrupted flag is
                            // reported at endVisit.
                            vloop:
                            for (Map.Entry<JvmOnParam, Object> extraEntry : extraEntries.entrySet()) {
                                switch (NamePathVisitorHelper.visitDefault(null, extraEntry.getKey(), extraEntry.getValue(), ItemType.ANY, visitor2, convertManager, false, session)) {
                                    case STOP: {
                                        interrupted = true;
                                        break vloop;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Whole-result extra entries from each processor go to the unfiltered visitor with the
            // flag set to true, unlike the per-key pass above, which passes false.
            for (JvmOnResultPostProcessor postProcessor : postProcessors) {
                if (postProcessor != null) {
                    ExtendedMap<JvmOnParam, Object> extraEntries = postProcessor.getExtraEntries(valuesTracker);
                    if (extraEntries != null) {
                        vloop:
                        for (Map.Entry<JvmOnParam, Object> extraEntry : extraEntries.entrySet()) {
                            switch (NamePathVisitorHelper.visitDefault(null, extraEntry.getKey(), extraEntry.getValue(), ItemType.ANY, visitor, convertManager, true, session)) {
                                case STOP: {
                                    interrupted = true;
                                    break vloop;
                                }
                            }
                        }
                    }
                }
            }
            // processResult runs last, after both extra-entry passes have been visited.
            for (JvmOnResultPostProcessor postProcessor : postProcessors) {
                if (postProcessor != null) {
                    postProcessor.processResult(valuesTracker);
                }
            }
        }
        visitor.endVisit(interrupted, valuesTracker);
    }


    /**
     * Inner class, so it can reach the collector's jvmManager. Each source gets its own instance
     * that carries its config. visitor() returns the filtered wrapper, filter() returns null, and
     * extra() returns false.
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
            return false;
        }

        @Override
        public NSession session() {
            return session;
        }

        @Override
        public JvmOnCommand command() {
            // The command is read from the action data's config, not from the collector config's
            // command.
            return data().getConfig();
        }

        @Override
        public JvmOnJvmManager jvmManager() {
            return MegaCollector.this.jvmManager;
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
