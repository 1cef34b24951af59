/*
 * Holds the configuration and runtime state of one dump command run and turns its configured
 * triggers into notifier actions. setConfig is the entry point: it validates the config, then for
 * each trigger builds an action with a base group, a condition tree and freshly instantiated
 * notifiers, and appends it to actions. Condition configs are converted recursively, and LOAD
 * entries pull further conditions from files resolved against the config's relative path. Blank
 * condition ids receive sequential "#n" ids from a counter kept on this instance. Post-processors
 * are configured against the current config as they are added, so the config should be set first.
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
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierBaseGroup;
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
    public List<JvmOnNotifierAction> actions = new ArrayList<>();
    public List<JvmOnResultPostProcessor> postProcessors = new ArrayList<>();
    /**
     * Counter behind the generated "#1", "#2", ... ids. It is never reset, so ids stay distinct
     * across all triggers built by this context.
     */
    private int condId;

    /**
     * Exposes the config's values as a name lookup function, built anew on each call from the
     * current config.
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
     * revalidate runs first, so a missing config is replaced by a default one before its fields
     * are read. A cron schedule is rejected unless repeatCount and repeatPeriod are both negative;
     * for example, a cron value together with repeatCount 5 throws.
     */
    public void check() {
        revalidate();
        if (!NBlankable.isBlank(config.cron) && !(config.repeatCount < 0 && Long.valueOf(config.repeatPeriod) < 0)) {
            throw new IllegalArgumentException("please consider either --cron or --foreach/--repeat . You cannot use both!");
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
     * Stores and validates the config, then builds one action per non-null trigger. Actions are
     * appended, so calling this twice keeps the earlier ones. Each trigger's location is an
     * indexed "triggers" child of the config location, which error messages report.
     */
    public JvmOnCommandContextImpl setConfig(JvmOnDumpCommand config) {
        this.config = config;
        HashMap<String, String> baseProperties = new HashMap<>((Map) System.getProperties());
        baseProperties.put("appId", config.getAppId());
        baseProperties.put("serverId", config.getServerId());
        if (config.getVars() != null) {
            baseProperties.putAll((Map<? extends String, ? extends String>) (Map) config.getVars());
        }
        this.config.revalidate();
        this.config.check();

        if (config.triggers != null) {
            // One variable map is shared by every notifier of every trigger.
            Map<String, Object> varMap = JvmOnUtils.createMap(config);
            JvmOnConfigTrigger[] triggers = config.triggers;
            for (int i = 0; i < triggers.length; i++) {
                JvmOnConfigTrigger action = triggers[i];
                JvmOnNotifierAction jvmOnNotifierAction = createNotifierAction(action, i,
                        varMap, config.getLocation().indexedChild("triggers", i));
                if (jvmOnNotifierAction != null) {
                    actions.add(jvmOnNotifierAction);
                }
            }
        }
        return this;
    }

    public void addResultPostProcessor(JvmOnResultPostProcessor postProcessor) {
        // Null is ignored. The processor is configured at once against whatever config is current,
        // so adding it before setConfig passes null or an older config.
        if (postProcessor != null) {
            postProcessors.add(postProcessor);
            postProcessor.configure(config);
        }
    }

    @Override
    public JvmOnResultPostProcessor[] getPostProcessors() {
        // toArray returns a new array, so changing it does not alter the registered list.
        return postProcessors.toArray(new JvmOnResultPostProcessor[0]);
    }

    @Override
    public JvmOnNotifierAction[] getActions() {
        return actions.toArray(new JvmOnNotifierAction[0]);
    }

    /**
     * Returns null for a null trigger, which setConfig then skips. The base group is configured
     * with this context before any notifier exists. Only at the end does it receive the same
     * notifier list the action holds.
     */
    private JvmOnNotifierAction createNotifierAction(JvmOnConfigTrigger trigger, int triggerIndex,
                                                     Map<String, Object> varMap,
                                                     ItemLocation location
    ) {
        if (trigger == null) {
            return null;
        }
        JvmOnNotifierAction notifierAction = new JvmOnNotifierAction();

        JvmOnNotifierBaseGroup baseGroup = new JvmOnNotifierBaseGroup();
        notifierAction.setJvmOnNotifierBaseGroup(baseGroup);
        // The trigger's alerting settings (severity, `for`, `clearFor`, groupBy, silence) drive
        // its group.
        baseGroup.setSeverity(trigger.severity).setForDuration(trigger.forDuration).setClearFor(trigger.clearFor)
                .setGroupBy(trigger.groupBy).setSilence(trigger.silence);
        baseGroup.configure(this);
        if (trigger.condition != null) {
            JvmOnConfigCondition condition = trigger.condition;
            // A condition that converts to nothing, such as a disabled one, leaves the action's
            // condition unset.
            notifierAction.setCondition(createNamePathValueCondition(condition, location));
        }
        if (trigger.notifiers != null) {
            JvmOnNotifierConfig[] notifiers = trigger.notifiers;
            for (int i = 0; i < notifiers.length; i++) {
                JvmOnNotifierConfig notifier = notifiers[i];
                if (notifier != null) {
                    // dedupWindow is the trigger-wide default of each notifier's per-hash minInterval.
                    if (NBlankable.isBlank(notifier.minInterval)) {
                        // The default is written into the notifier config object itself, so later
                        // readers of that config see it too.
                        notifier.minInterval = trigger.dedupWindow;
                    }
                    notifierAction.getNotifiers().add(createNotifier(notifier, varMap, location.indexedChild("notifiers", i)));
                }
            }
        }
        baseGroup.setNotifiers(notifierAction.getNotifiers());
        return notifierAction;
    }

    private NamePathValueCondition createNamePathValueCondition(JvmOnConfigCondition cond, ItemLocation location) {
        // Collapses the converted list: none gives null and one is returned as is. Several items
        // arise only when a LOAD yields more than one condition, and they are joined under an
        // OrAll with a null id. For example, a loaded file holding three conditions becomes one
        // OrAll of those three.
        NamePathValueCondition[] conditions = createNamePathValueConditionList(cond, location);
        if (conditions.length == 0) {
            return null;
        }
        if (conditions.length == 1) {
            return conditions[0];
        }
        PathValueConditionOrAll orAll = new PathValueConditionOrAll(null);
        for (int i = 0; i < conditions.length; i++) {
            orAll.With(conditions[i]);
        }
        return orAll;

    }

    private NamePathValueCondition[] createNamePathValueConditionList(JvmOnConfigCondition cond, ItemLocation location) {
        // Converts one config node into zero or more runtime conditions. Null or disabled nodes
        // give an empty array, so they vanish from their parent operator's operands. Only LOAD can
        // return several items, and the caller adds them flat into its parent.
        if (cond == null) {
            return new NamePathValueCondition[0];
        }
        if (!cond.isEnabled()) {
            return new NamePathValueCondition[0];
        }
        if (NBlankable.isBlank(cond.id)) {
            // The id is assigned before building so the runtime condition carries it. It is also
            // written back into the config.
            condId++;
            cond.id = "#" + condId;
        }
        List<String> names = new ArrayList<>();
        names.add(cond.type.name().toLowerCase());
        switch (cond.type()) {
            case OR: {
                PathValueConditionOr or = new PathValueConditionOr(cond.id);
                JvmOnConfigCondition[] operands = ((JvmOnConfigConditionMulti) cond).operands;
                // Each operand may expand to several conditions through LOAD, and all of them are
                // added. Each one is located as an indexed "or" child for error messages.
                for (int i = 0; i < operands.length; i++) {
                    JvmOnConfigCondition argument = operands[i];
                    for (NamePathValueCondition c : createNamePathValueConditionList(argument,
                            location.indexedChild("or", i))) {
                        or.With(c);
                    }
                }
                return new NamePathValueCondition[]{or};
            }
            case OR_ALL: {
                PathValueConditionOrAll orAll = new PathValueConditionOrAll(cond.id);
                JvmOnConfigCondition[] operands = ((JvmOnConfigConditionMulti) cond).operands;
                for (int i = 0; i < operands.length; i++) {
                    JvmOnConfigCondition argument = operands[i];
                    for (NamePathValueCondition c :
                            createNamePathValueConditionList(argument, location.indexedChild("orAll", i))
                    ) {
                        orAll.With(c);
                    }
                }
                return new NamePathValueCondition[]{
                        orAll
                };
            }
            case AND: {
                PathValueConditionAnd and = new PathValueConditionAnd(cond.id);
                JvmOnConfigCondition[] operands = ((JvmOnConfigConditionMulti) cond).operands;
                for (int i = 0; i < operands.length; i++) {
                    JvmOnConfigCondition argument = operands[i];
                    for (NamePathValueCondition c : createNamePathValueConditionList(argument,
                            location.indexedChild("and", i))
                    ) {
                        and.With(c);
                    }
                }
                return new NamePathValueCondition[]{and};
            }
            case AND_ALL: {
                PathValueConditionAndAll andAll = new PathValueConditionAndAll(cond.id);
                JvmOnConfigCondition[] operands = ((JvmOnConfigConditionMulti) cond).operands;
                for (int i = 0; i < operands.length; i++) {
                    JvmOnConfigCondition argument = operands[i];
                    for (NamePathValueCondition c :
                            createNamePathValueConditionList(argument, location.indexedChild("andAll", i))) {
                        andAll.With(c);
                    }
                }
                return new NamePathValueCondition[]{
                        andAll
                };
            }
            case LOAD: {
                JvmOnConfigConditionLoad loadCond = (JvmOnConfigConditionLoad) cond;
                try {
                    // Relative paths resolve against config.relativePath, with "jvmon-conds"
                    // passed as the extension.
                    File file = resolveFile(loadCond.load, "jvmon-conds", true);
                    JvmOnConfigCondition[] all = null;
                    try {
                        all = ConfigMarshaller.loadConfigFromFile(file, JvmOnConfigCondition[].class);
                    } catch (RuntimeException ex) {
                        // A parse failure is reported with the LOAD node's location instead of the
                        // parser's exception.
                        throw new IllegalArgumentException(
                                "unable to load file " + loadCond.load + " as condition file: " + location.child("load")
                        );
                    }
                    List<NamePathValueCondition> ret = new ArrayList<>();
                    for (int i = 0; i < all.length; i++) {
                        // Nested conditions get locations rooted at the loaded file, and nested
                        // LOADs recurse the same way.
                        ret.addAll(Arrays.asList(createNamePathValueConditionList(all[i], ItemLocation.root(file))));
                    }
                    return ret.toArray(new NamePathValueCondition[0]);
                } catch (RuntimeException ex) {
                    // Runtime exceptions, including the one above, pass through unchanged; only
                    // checked exceptions are wrapped.
                    throw ex;
                } catch (Exception ex) {
                    throw new IllegalArgumentException(
                            "unable to load file " + loadCond.load + " as condition file" + location.child("load")
                    );
                }
            }
            case EXPR:{
                JvmOnConfigConditionExpr exprCond = (JvmOnConfigConditionExpr) cond;
                // EXPR leaves are the only conditions built directly. They carry the message,
                // expression, variables, repeat settings and forced value from the config
                // unchanged.
                return new NamePathValueCondition[]{
                        new NamePathBasedValueConditionExpr(cond.id, exprCond.msg, exprCond.expr, exprCond.vars,
                                exprCond.repeatExpr, exprCond.repeatExprVar, exprCond.repeatExprVars, exprCond.forceValue)
                };
            }
            default: {
                // Any other condition type fails with the node's location in the message.
                throw new IllegalArgumentException("unsupported " + cond + " : " + location);
            }
        }
    }

    private JvmOnNotifier createNotifier(JvmOnNotifierConfig notifier,
                                         Map<String, Object> varMap,
                                         ItemLocation location
    ) {
        if (NBlankable.isBlank(notifier.type)) {
            // A notifier without a type falls back to "log", and that default is written back into
            // its config.
            notifier.type = "log";
        }
        JvmOnNotifier jvmOnNotifier = JvmOnExtensions.get().notifierByName(notifier.type).get();
        // The registered notifier is shared: each configured notifier gets its own instance, so
        // configs and throttling state stay apart.
        try {
            // Needs a no-argument constructor that reflection can call. Any reflective failure
            // becomes an IllegalArgumentException.
            jvmOnNotifier = jvmOnNotifier.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ex);
        }
        jvmOnNotifier.configure(notifier, this, varMap, location);
        return jvmOnNotifier;
    }

    @Override
    public File resolveFolder(String path,boolean expand) {
        // Resolves the path against config.relativePath, or against "." when that is null. config
        // must be non-null here.
        return JvmOnUtils.resolveFile((config.relativePath == null) ? (new File(".")) : new File(config.relativePath), path, null);
    }

    @Override
    public File resolveFile(String path, String extension,boolean expand) {
        // Uses the same base directory as resolveFolder and hands the extension on with the path.
        return JvmOnUtils.resolveFile((config.relativePath == null) ? (new File(".")) : new File(config.relativePath), path, extension);
    }

    @Override
    public MessageEvaluatorBuilder messageBuilder() {
        // Returns a new builder on every call, so no builder state is shared between callers.
        return new MyMessageEvaluatorBuilder();
    }

}
