/*
 * Evaluates a configured boolean trigger expression against tracked values and turns it into a
 * match result with event messages. The constructor parses the condition, an optional repeat
 * expression and the variable definitions once. accept evaluates the repeat expression to get a
 * list of loop values, or makes a single null pass when there is none. On each pass it binds
 * shared and per-pass variables before testing the condition. Every matching pass adds a formatted
 * message, each pass's computed entries go into one result map, and when no pass matches, a
 * NoMatch message is built from the last pass's variables.
 */
package net.obnevex.jvmon.commands.dump.notifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprLiteral;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnFctEvalBaseContext;
import net.obnevex.jvmon.api.expr.JvmOnLoopValueAndVars;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathValueConditionResult;
import net.obnevex.jvmon.commands.dump.notifier.cond.JvmOnFctEvalBaseContextImpl;
import net.obnevex.jvmon.commands.dump.notifier.cond.NamePathBasedValueCondition;
import net.obnevex.jvmon.expr.JvmOnTriggerExprParser;
import net.obnevex.jvmon.expr.MsgFormatter;
import net.obnevex.jvmon.util.JvmOnConvertUtils;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

public class NamePathBasedValueConditionExpr extends NamePathBasedValueCondition {

    private String id;

    private String message;
    private String expression;
    private String repeatExpression;
    private String repeatExpressionVar;
    private BigDecimal bdComparisonValue;
    private String sComparisonValue;
    private JvmOnExprNode parsedBoolExpr;
    private JvmOnExprNode parsedRepeatExpression;
    /**
     * If this converts to a boolean, it replaces the evaluated condition on every pass.
     */
    private String forceValue;
    /**
     * Per-pass variables: template names hold raw literals, other names hold parsed expressions,
     * and null or blank definitions map to null.
     */
    private Map<String, JvmOnExprNode> parsedVars = new HashMap<>();
    private Map<String, JvmOnExprNode> parsedExpressionVars = new HashMap<>();
    /**
     * Evaluated once per accept call, before the repeat expression, and copied into every pass.
     */
    private Map<String, JvmOnExprNode> parsedRepeatVars = new HashMap<>();

    public NamePathBasedValueConditionExpr(
            String id,
            String message,
            String expression, Map<String, String> vars,
            String repeatExpression, String repeatExpressionVar, Map<String, String> repeatVars,
            String forceValue
    ) {
        this.id = id;
        this.expression = expression;
        this.repeatExpression = repeatExpression;
        // Without an explicit message, the expression text serves as the message template.
        this.message = (message == null) ? (expression) : message;
        this.forceValue = forceValue;
        this.parsedBoolExpr = NBlankable.isBlank(this.expression) ? null : JvmOnTriggerExprParser.INSTANCE.parse(this.expression.trim());
        this.parsedRepeatExpression = NBlankable.isBlank(this.repeatExpression) ? null : JvmOnTriggerExprParser.INSTANCE.parse(this.repeatExpression.trim());
        // Set only when a repeat expression exists, with repeatValue as the fallback for a blank
        // name. Otherwise it stays null, and accept stores the loop value under the null key.
        this.repeatExpressionVar = NBlankable.isBlank(this.repeatExpression) ? null : NStringUtils.firstNonBlank(NStringUtils.trimToNull(repeatExpressionVar), "repeatValue");
        if (vars != null) {
            for (Map.Entry<String, String> def : vars.entrySet()) {
                String k = def.getKey();
                if (isFormattedMessageVar(k)) {
                    // Kept as literals so evalNode formats them as templates on each pass instead
                    // of parsing them.
                    this.parsedVars.put(k, def.getValue() == null ? null : def.getValue().trim().isEmpty() ? null : new JvmOnExprLiteral(def.getValue()));
                } else {
                    this.parsedVars.put(k, def.getValue() == null ? null : def.getValue().trim().isEmpty() ? null : JvmOnTriggerExprParser.INSTANCE.parse(def.getValue()));
                }
            }
        }
        if (repeatVars != null) {
            for (Map.Entry<String, String> def : repeatVars.entrySet()) {
                this.parsedRepeatVars.put(def.getKey(), def.getValue() == null ? null : def.getValue().trim().isEmpty() ? null : JvmOnTriggerExprParser.INSTANCE.parse(def.getValue()));
            }
        }
    }

    @Override
    public NamePathValueConditionResult accept(ValuesTracker valuesTracker) {
        List<Object> iteratedValues = new ArrayList<>();
        Map<String, Object> globalVarVals = new HashMap<>();
        if (parsedRepeatExpression != null) {
            // The context reads globalVarVals while it is being filled, so a repeat variable sees
            // only those already evaluated, in HashMap order.
            JvmOnFctEvalBaseContextImpl gctx = new JvmOnFctEvalBaseContextImpl(this, valuesTracker, globalVarVals::get, true, valuesTracker::getStartVisitTime);
            for (Map.Entry<String, JvmOnExprNode> e : parsedRepeatVars.entrySet()) {
                Object v = JvmOnTriggerExprParser.INSTANCE.evalAny(e.getValue(), gctx);
                globalVarVals.put(e.getKey(), v);
            }
            Object v = JvmOnTriggerExprParser.INSTANCE.evalAny(parsedRepeatExpression, gctx);
            // Each element of the converted list becomes one loop pass.
            List<Object> list = JvmOnConvertUtils.toSafeListOfObjects(v);
            iteratedValues.addAll(list);
        } else {
            // A single null pass makes the condition run exactly once.
            iteratedValues.add(null);
        }

        boolean accepted = false;
        Map<JvmOnParam, Object> fullResult = new LinkedHashMap<>();
        List<JvmOnEventMessage> fullMessages = new ArrayList<>();
        Map<String, Object> lastVarVals = new HashMap<>();
        for (Object iteratedValueOrSt : iteratedValues) {
            Map<String, Object> varVals = new HashMap<>();
            // Kept so the NoMatch message can be formatted with the final pass's variables.
            lastVarVals = varVals;
            // The context looks values up through varVals::get, so entries added below are visible
            // to it.
            JvmOnFctEvalBaseContextImpl cc = new JvmOnFctEvalBaseContextImpl(this, valuesTracker, varVals::get, true, valuesTracker::getStartVisitTime);
            // Shared values go in first, so loop and per-pass variables with the same name replace
            // them.
            varVals.putAll(globalVarVals);
            Object iteratedValue = null;
            if (iteratedValueOrSt instanceof JvmOnLoopValueAndVars) {
                iteratedValue = ((JvmOnLoopValueAndVars) iteratedValueOrSt).value();
                for (Map.Entry<String, JvmOnExprNode> ee : (Set<Map.Entry<String, JvmOnExprNode>>) ((JvmOnLoopValueAndVars) iteratedValueOrSt).vars().entrySet()) {
                    varVals.put(ee.getKey(), evalNode(ee.getKey(), ee.getValue(), cc));
                }
            } else {
                iteratedValue = iteratedValueOrSt;
            }
            // Written after the loop value's own variables, so the value wins a name clash; the
            // check below keeps parsedVars from overwriting it.
            varVals.put(repeatExpressionVar, iteratedValue);
            for (Map.Entry<String, JvmOnExprNode> e : parsedVars.entrySet()) {
                if (!Objects.equals(e.getKey(), repeatExpressionVar)) {
                    varVals.put(e.getKey(), evalNode(e.getKey(), e.getValue(), cc));
                }
            }
            boolean b = false;
            b = JvmOnTriggerExprParser.INSTANCE.evalBoolean(parsedBoolExpr, cc);
            // Applied after evaluation, so the condition is still evaluated and its result entries
            // are still collected.
            if (forceValue != null && JvmOnUtils.isBooleanConvertable(forceValue)) {
                b = JvmOnUtils.convertToBoolean(forceValue);
            }
            if (b) {
                JvmOnFctEvalBaseContextImpl info2 = new JvmOnFctEvalBaseContextImpl(this, valuesTracker, varVals::get, true, valuesTracker::getStartVisitTime);
                String label2 = MsgFormatter.formatMessage(message, false, info2);
                accepted = true;
                // Entries are merged from matching and non-matching passes alike; a later pass
                // overwrites an earlier one for the same key.
                fullResult.putAll(cc.getResult());
                fullMessages.add(JvmOnEventMessage.of(id, label2));
            } else {
                fullResult.putAll(cc.getResult());
            }
        }
        if (!accepted) {

            JvmOnFctEvalBaseContextImpl info2 = new JvmOnFctEvalBaseContextImpl(this, valuesTracker, lastVarVals::get, true, valuesTracker::getStartVisitTime);
            String label2 = MsgFormatter.formatMessage(message, false, info2);
            // The label wraps the formatted message and the raw expression, for example
            // NoMatch(msg,  expected x>3).
            return new NamePathValueConditionResult(false, JvmOnEventMessage.ofNoMatch(id, "NoMatch(" + label2 + ",  expected " + expression + ")"), fullResult);
        }
        // Combines one message for each matching pass into a single result.
        return new NamePathValueConditionResult(true, JvmOnEventMessage.ofList(id, fullMessages.toArray(new JvmOnEventMessage[0])), fullResult);
    }

    /**
     * Vars whose values are message templates rather than expressions.
     */
    private boolean isFormattedMessageVar(String name) {
        // A null name is never a template variable.
        if (name != null) {
            switch (name) {
                case "name":
                case "message":
                case "defaultMessage":
                case "connectionId": {
                    return true;
                }
            }
        }
        return false;
    }

    private Object evalNode(String key, JvmOnExprNode ff, JvmOnFctEvalBaseContext cc) {
        if (isFormattedMessageVar(key)) {
            // The constructor stores template variables only as literals or null.
            JvmOnExprLiteral value = (JvmOnExprLiteral) ff;
            if (value != null) {
                return MsgFormatter.formatMessage((String) value.get(), false, cc);
            }
            return null;
        } else {
            return JvmOnTriggerExprParser.INSTANCE.evalAny(ff, cc);
        }

    }

    public boolean acceptNamePath(ValuesTracker valuesTracker) {
        // Needs a non-blank expression, since parsedBoolExpr is null otherwise.
        return parsedBoolExpr.isUsingNewValue(valuesTracker);
    }

    @Override
    public String getBaseName() {
        // A parsed expression always yields null here, so only an unparsed, that is blank,
        // expression without a wildcard is returned.
        if (parsedBoolExpr != null || expression == null) {
            return null;
        }
        if (expression.contains("*")) {
            return null;
        }
        return expression;
    }

    @Override
    public String toString() {
        return "" + message + " : " + expression + "";
    }

}
