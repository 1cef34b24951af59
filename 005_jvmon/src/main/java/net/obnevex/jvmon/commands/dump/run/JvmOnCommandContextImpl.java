/*
 * Holds a dump command's configuration and turns its triggers into notifier actions. `setConfig`
 * revalidates and checks the configuration, then builds one `JvmOnNotifierAction` per non-null
 * trigger. Each action combines a condition tree with configured notifiers. Conditions are built
 * recursively from config nodes: `LOAD` reads further conditions from a file, four composite kinds
 * wrap their operands, and `EXPR` is a leaf. Result post-processors are configured against the
 * current config when added, so `setConfig` should run before `addResultPostProcessor`. Relative
 * files resolve against the config's `relativePath`, or the working directory when it is null.
 */
package net.obnevex.jvmon.commands.dump.run;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionExpr;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionLoad;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionMulti;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigTrigger;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.expr.MessageEvaluatorBuilder;
import net.obnevex.jvmon.api.extension.JvmOnExtensions;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifier;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierAction;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.visitor.NamePathValueCondition;
import net.obnevex.jvmon.commands.dump.notifier.NamePathBasedValueConditionExpr;
import net.obnevex.jvmon.config.marshaller.ConfigMarshaller;
import net.obnevex.jvmon.expr.MyMessageEvaluatorBuilder;
import net.obnevex.jvmon.expr.cond.PathValueConditionAnd;
import net.obnevex.jvmon.expr.cond.PathValueConditionAndAll;
import net.obnevex.jvmon.expr.cond.PathValueConditionOr;
import net.obnevex.jvmon.expr.cond.PathValueConditionOrAll;
import net.obnevex.nuts.util.NBlankable;

public class JvmOnCommandContextImpl implements JvmOnCommandContext {

    public GlobalConfig globalConfig;
    public JvmOnDumpCommand config;
    public boolean defaultConsoleMode;
    public String runId;
    public int currentExecutionCount = 0;
    /**
     * Filled by `setConfig`, one entry per non-null trigger, in trigger order.
     */
    public List<JvmOnNotifierAction> actions = new ArrayList<>();
    public List<JvmOnResultPostProcessor> postProcessors = new ArrayList<>();
    /**
     * Shared across all triggers and loaded files of this context, so auto-assigned ids run `#1`,
     * `#2` and so on without repeating. The assigned id is written back into the config condition
     * object.
     */
    private int condId;

    public JvmOnCommandContextImpl() {
    }

    /**
     * Builds a fresh lookup from whatever `config` holds at call time.
     */
    public Function<String, Object> variables() {
        return JvmOnUtils.createMapFunction(config);
    }

    @Override
    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    public JvmOnCommandContextImpl setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
        return this;
    }

    /**
     * Runs `revalidate` first, so a null `config` is replaced by a default one before the cron
     * rule is checked.
     */
    public void check() {
        revalidate();
        if (!NBlankable.isBlank(config.cron)) {
            // A cron schedule is rejected when either repeat setting is zero or more; negative
            // values mean the repeat options were not given.
            if (config.repeatCount >= 0 || Long.valueOf(config.repeatPeriod) >= 0) {
                throw new IllegalArgumentException("please consider either --cron or --foreach/--repeat . You cannot use both!");
            }
        }
        config.check();
    }

    public void revalidate() {
        if (config == null) {
            config = new JvmOnDumpCommand();
        }
        config.revalidate();
    }

    @Override
    public String getRunId() {
        return runId;
    }

    @Override
    public JvmOnDumpCommand getConfig() {
        return config;
    }

    /**
     * Appends actions rather than replacing them, so calling this twice registers each trigger
     * again.
     */
    public JvmOnCommandContextImpl setConfig(JvmOnDumpCommand config) {
        this.config = config;
        HashMap<String, String> baseProperties = new HashMap<String, String>((Map) System.getProperties());
        baseProperties.put("appId", config.getAppId());
        baseProperties.put("serverId", config.getServerId());
        if (config.getVars() != null) {
            baseProperties.putAll((Map) config.getVars());
        }
        // Revalidation and checking must precede trigger processing, because trigger building
        // reads the normalised config.
        this.config.revalidate();
        this.config.check();
        if (config.triggers != null) {
            // One variable map is built once and handed to every notifier of every trigger.
            Map<String, Object> varMap = JvmOnUtils.createMap(config);
            for (int i = 0; i < config.triggers.length; i++) {
                JvmOnConfigTrigger action = config.triggers[i];
                // Locations like `triggers[i]` are carried down so error messages can point at the
                // offending config entry.
                JvmOnNotifierAction jvmOnNotifierAction = createNotifierAction(action, i, varMap, config.getLocation().indexedChild("triggers", i));
                if (jvmOnNotifierAction != null) {
                    actions.add(jvmOnNotifierAction);
                }
            }
        }
        return this;
    }

    public void addResultPostProcessor(JvmOnResultPostProcessor postProcessor) {
        // Null is ignored. The processor is configured against the config current at the time of
        // the call, and a later `setConfig` does not reconfigure it.
        if (postProcessor != null) {
            postProcessors.add(postProcessor);
            postProcessor.configure(config);
        }
    }

    @Override
    public JvmOnResultPostProcessor[] getPostProcessors() {
        // Returns a new array, so changes to it do not affect the registered list; the same holds
        // for `getActions`.
        return postProcessors.toArray(new JvmOnResultPostProcessor[0]);
    }

    @Override
    public JvmOnNotifierAction[] getActions() {
        return actions.toArray(new JvmOnNotifierAction[0]);
    }

    private JvmOnNotifierAction createNotifierAction(JvmOnConfigTrigger trigger, int triggerIndex, Map<String, Object> varMap, ItemLocation location) {

        // A null trigger produces no action. A trigger whose condition is disabled or empty gets
        // no condition set, and null notifier entries are skipped.
        if (trigger == null) {
            return null;
        }
        JvmOnNotifierAction action = new JvmOnNotifierAction();
        if (trigger.condition != null) {
            JvmOnConfigCondition condition = trigger.condition;
            action.setCondition(createNamePathValueCondition(condition, location));
        }
        if (trigger.notifiers != null) {
            for (int i = 0; i < trigger.notifiers.length; i++) {
                JvmOnNotifierConfig notifier = trigger.notifiers[i];
                if (notifier != null) {
                    action.getNotifiers().add(createNotifier(notifier, varMap, location.indexedChild("notifiers", i)));
                }
            }
        }
        return action;
    }

    private NamePathValueCondition createNamePathValueCondition(JvmOnConfigCondition cond, ItemLocation location) {
        NamePathValueCondition[] conds = createNamePathValueConditionList(cond, location);
        // More than one condition arises when a top-level `LOAD` file holds several. For example,
        // a file with three conditions becomes an or-all over those three, with a null id.
        if(conds.length==0){
            return null;
        }else if(conds.length==1){
            return conds[0];
        }else {
            PathValueConditionOrAll orAll = new PathValueConditionOrAll(null);
            for (int i = 0; i < conds.length; i++) {
                orAll.With(conds[i]);
            }
            return orAll;
        }
    }

    private NamePathValueCondition[] createNamePathValueConditionList(JvmOnConfigCondition cond, ItemLocation location) {
        if (cond == null) {
            return new NamePathValueCondition[0];
        }
        // Disabled conditions contribute nothing, so inside a composite they are simply dropped
        // from the operand list.
        if (!cond.isEnabled()) {
            return new NamePathValueCondition[0];
        }
        if (NBlankable.isBlank(cond.id)) {
            condId++;
            cond.id = "#" + condId;
        }
        List<String> parts = new ArrayList<>();
        parts.add(cond.type.name().toLowerCase());
        switch (cond.type()) {
            case LOAD: {
                JvmOnConfigConditionLoad v = (JvmOnConfigConditionLoad) cond;
                try {
                    // The file is resolved relative to `relativePath` using the `jvmon-conds`
                    // extension. Its entries are parsed as an array of conditions.
                    File file = resolveFile(v.load, "jvmon-conds", true);
                    JvmOnConfigCondition[] all = null;
                    try {
                        all = ConfigMarshaller.loadConfigFromFile(file, JvmOnConfigCondition[].class);
                    } catch (RuntimeException ex) {
                        // Parse errors are rethrown as `IllegalArgumentException` with the config
                        // location of the `load` entry. The outer handler lets that exception
                        // through unchanged.
                        throw new IllegalArgumentException("unable to load file " + v.load + " as condition file: " + location.child("load"));
                    }
                    List<NamePathValueCondition> ret=new ArrayList<>();
                    for (int i = 0; i < all.length; i++) {
                        // Loaded conditions get locations rooted at the loaded file. Nested `LOAD`
                        // results are flattened into one list.
                        ret.addAll(Arrays.asList(createNamePathValueConditionList(all[i], ItemLocation.root(file))));
                    }
                    return ret.toArray(new NamePathValueCondition[0]);
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new IllegalArgumentException("unable to load file " + v.load + " as condition file" + location.child("load"));
                }
            }
            case OR: {
                JvmOnConfigConditionMulti v = (JvmOnConfigConditionMulti) cond;
                PathValueConditionOr x = new PathValueConditionOr(cond.id);
                JvmOnConfigCondition[] or = ((JvmOnConfigConditionMulti) cond).operands;
                // Each operand can expand to several conditions, e.g. a `LOAD` operand, and all of
                // them become direct children of this node. `OR_ALL`, `AND` and `AND_ALL` follow
                // the same pattern with their own node type and location label.
                for (int i = 0; i < or.length; i++) {
                    JvmOnConfigCondition argument = or[i];
                    for (NamePathValueCondition c : createNamePathValueConditionList(argument, location.indexedChild("or", i))) {
                        x.With(c);
                    }
                }
                return new NamePathValueCondition[]{x};
            }
            case OR_ALL: {
                JvmOnConfigConditionMulti v = (JvmOnConfigConditionMulti) cond;
                PathValueConditionOrAll x = new PathValueConditionOrAll(cond.id);
                JvmOnConfigCondition[] or = ((JvmOnConfigConditionMulti) cond).operands;
                for (int i = 0; i < or.length; i++) {
                    JvmOnConfigCondition argument = or[i];
                    for (NamePathValueCondition c : createNamePathValueConditionList(argument, location.indexedChild("orAll", i))) {
                        x.With(c);
                    }
                }
                return new NamePathValueCondition[]{x};
            }
            case AND: {
                JvmOnConfigConditionMulti v = (JvmOnConfigConditionMulti) cond;
                PathValueConditionAnd x = new PathValueConditionAnd(cond.id);
                JvmOnConfigCondition[] operands = ((JvmOnConfigConditionMulti) cond).operands;
                for (int i = 0; i < operands.length; i++) {
                    JvmOnConfigCondition argument = operands[i];
                    for (NamePathValueCondition c : createNamePathValueConditionList(argument, location.indexedChild("and", i))) {
                        x.With(c);
                    }
                }
                return new NamePathValueCondition[]{x};
            }
            case AND_ALL: {
                JvmOnConfigConditionMulti v = (JvmOnConfigConditionMulti) cond;
                PathValueConditionAndAll x = new PathValueConditionAndAll(cond.id);
                JvmOnConfigCondition[] or = ((JvmOnConfigConditionMulti) cond).operands;
                for (int i = 0; i < or.length; i++) {
                    JvmOnConfigCondition argument = or[i];
                    for (NamePathValueCondition c : createNamePathValueConditionList(argument, location.indexedChild("andAll", i))) {
                        x.With(c);
                    }
                }
                return new NamePathValueCondition[]{x};
            }
            // Leaf case that passes the expression, message, variables, repeat settings and forced
            // value straight to the expression condition.
            case EXPR: {
                JvmOnConfigConditionExpr v = (JvmOnConfigConditionExpr) cond;
                return new NamePathValueCondition[]{new NamePathBasedValueConditionExpr(cond.id,
                        v.msg, v.expr, v.vars,
                        v.repeatExpr, v.repeatExprVar, v.repeatExprVars, v.forceValue)};
            }
        }
        // Reached only for a condition type not handled by the switch.
        throw new IllegalArgumentException("unsupported " + cond + " : " + location);
    }

    private JvmOnNotifier createNotifier(JvmOnNotifierConfig notifier, Map<String, Object> varMap, ItemLocation location) {
        // A blank notifier type defaults to `log`, and the default is written back into the
        // notifier config.
        if (NBlankable.isBlank(notifier.type)) {
            notifier.type = "log";
        }
        // The notifier implementation is looked up by type name among the registered extensions,
        // then configured with this context, the shared variable map and its own `notifiers[i]`
        // location.
        JvmOnNotifier nn = (JvmOnNotifier) JvmOnExtensions.get().notifierByName(notifier.type).get();
        nn.configure(notifier, this, varMap, location);
        return nn;
    }

    @Override
    public File resolveFolder(String path, boolean expand) {
        // Resolves with no extension, against `relativePath` or `.` when it is null.
        return JvmOnUtils.resolveFile(config.relativePath == null ? new File(".") : new File(config.relativePath), path, null);
    }

    @Override
    public File resolveFile(String path, String extension, boolean expand) {
        return JvmOnUtils.resolveFile(config.relativePath == null ? new File(".") : new File(config.relativePath), path, extension);
    }

    @Override
    public MessageEvaluatorBuilder messageBuilder() {
        // Returns a new builder on every call.
        return new MyMessageEvaluatorBuilder();
    }
}
