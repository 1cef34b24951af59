/*
 * Evaluates a boolean trigger expression against a ValuesTracker and reports whether it matched,
 * with messages and collected results. The constructor parses the expression, the optional repeat
 * expression and the variable definitions once. accept then runs one pass per item of the repeat
 * value, or a single pass when there is no repeat expression. Each pass evaluates variables into a
 * fresh map before it tests the expression. Evaluation contexts read variables through a map
 * getter, so values put into the map later are still visible to them.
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
import net.obnevex.jvmon.api.expr.JvmOnFctEvalBaseContext;
import net.obnevex.jvmon.api.expr.JvmOnLoopValueAndVars;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathValueConditionResult;
import net.obnevex.jvmon.commands.dump.notifier.cond.JvmOnFctEvalBaseContextImpl;
import net.obnevex.jvmon.commands.dump.notifier.cond.NamePathBasedValueCondition;
import net.obnevex.jvmon.expr.JvmOnTriggerExprParser2;
import net.obnevex.jvmon.expr.MsgFormatter;
import net.obnevex.jvmon.util.JvmOnConvertUtils;
import net.obnevex.nuts.expr.NExprLiteralNode;
import net.obnevex.nuts.expr.NExprNode;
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
    private NExprNode parsedBoolExpr;
    private NExprNode parsedRepeatExpression;

    /**
     * When this text converts to a boolean, it replaces the expression's outcome on every pass.
     */
    private String forceValue;
    /**
     * Names that isFormattedMessageVar accepts hold their raw text as a literal node, formatted on
     * each pass. Other names hold parsed expressions. Blank or null definitions are stored as null
     * nodes.
     */
    private Map<String, NExprNode> parsedVars = new HashMap<>();
    private Map<String, NExprNode> parsedExpressionVars = new HashMap<>();
    private Map<String, NExprNode> parsedRepeatVars = new HashMap<>();

    public NamePathBasedValueConditionExpr(String id, String message, String expression, Map<String, String> vars, String repeatExpression, String repeatExpressionVar, Map<String, String> repeatVars, String forceValue) {
        this.id = id;
        this.expression = expression;
        this.repeatExpression = repeatExpression;
        // A null message falls back to the expression text, so labels still show what was tested.
        this.message = message == null ? expression : message;
        this.forceValue = forceValue;
        parsedBoolExpr = NBlankable.isBlank(this.expression) ? null : JvmOnTriggerExprParser2.INSTANCE.parse(this.expression.trim());
        parsedRepeatExpression = NBlankable.isBlank(this.repeatExpression) ? null : JvmOnTriggerExprParser2.INSTANCE.parse(this.repeatExpression.trim());
        // The loop variable name exists only with a repeat expression and defaults to
        // "repeatValue". Otherwise it stays null, and each pass binds a null key, which HashMap
        // allows.
        this.repeatExpressionVar = NBlankable.isBlank(this.repeatExpression) ? null : NStringUtils.firstNonBlank(NStringUtils.stripToNull(repeatExpressionVar), "repeatValue");
        if (vars != null) {
            for (Map.Entry<String, String> def : vars.entrySet()) {
                String k = def.getKey();
                if (isFormattedMessageVar(k)) {
                    parsedVars.put(k, def.getValue() == null ? null : def.getValue().trim().isEmpty() ? null : NExprNode.ofLiteral(def.getValue()));
                } else {
                    parsedVars.put(k, def.getValue() == null ? null : def.getValue().trim().isEmpty() ? null : JvmOnTriggerExprParser2.INSTANCE.parse(def.getValue()));
                }
            }
        }
        if (repeatVars != null) {
            for (Map.Entry<String, String> def : repeatVars.entrySet()) {
                parsedRepeatVars.put(def.getKey(), def.getValue() == null ? null : def.getValue().trim().isEmpty() ? null : JvmOnTriggerExprParser2.INSTANCE.parse(def.getValue()));
            }
        }
    }

    @Override
    public NamePathValueConditionResult accept(ValuesTracker valuesTracker) {
        List<Object> iteratedValues = new ArrayList<>();
        Map<String, Object> globalVarVals = new HashMap<>();
        if (parsedRepeatExpression != null) {
            // Repeat variables see earlier ones through globalVarVals::get, but HashMap iteration
            // fixes no order among them.
            JvmOnFctEvalBaseContextImpl gctx = new JvmOnFctEvalBaseContextImpl(
                    this,
                    valuesTracker,
                    globalVarVals::get,
                    true,
                    valuesTracker::getStartVisitTime
            );
            for (Map.Entry<String, NExprNode> e : parsedRepeatVars.entrySet()) {
                Object v = JvmOnTriggerExprParser2.INSTANCE.eval(e.getValue(), gctx);
                globalVarVals.put(e.getKey(), v);
            }
            Object v = JvmOnTriggerExprParser2.INSTANCE.eval(parsedRepeatExpression, gctx);
            // Every element of the converted repeat value drives one pass. An empty list means no
            // pass runs.
            List<Object> list = JvmOnConvertUtils.toSafeListOfObjects(v);
            iteratedValues.addAll(list);
        } else {
            // A single null item gives exactly one pass when no repeat expression is set.
            iteratedValues.add(null);
        }

        boolean accepted = false;
        Map<JvmOnParam, Object> fullResult = new LinkedHashMap<>();
        List<JvmOnEventMessage> fullMessages = new ArrayList<>();
        Map<String, Object> lastVarVals = new HashMap<>();
        for (Object iteratedItem : iteratedValues) {
            Map<String, Object> varVals = new HashMap<>();
            // This keeps the last pass's variables so the no-match label can be formatted with
            // them.
            lastVarVals = varVals;
            JvmOnFctEvalBaseContextImpl cc = new JvmOnFctEvalBaseContextImpl(
                    this,
                    valuesTracker,
                    varVals::get,
                    true,
                    valuesTracker::getStartVisitTime
            );
            // Global repeat variables go in first, so item variables and parsed variables written
            // later override them.
            varVals.putAll(globalVarVals);
            Object iteratedValue = null;
            // JvmOnLoopValueAndVars items supply a value and variables. Any other item is bound
            // to the loop variable as it is.
            if (iteratedItem instanceof JvmOnLoopValueAndVars) {
                iteratedValue = ((JvmOnLoopValueAndVars) iteratedItem).value();
                for (Map.Entry<String, NExprNode> varEntry : (Set<Map.Entry<String, NExprNode>>) ((JvmOnLoopValueAndVars) iteratedItem).vars().entrySet()) {
                    varVals.put(varEntry.getKey(), evalNode(varEntry.getKey(), varEntry.getValue(), cc));
                }
            } else {
                iteratedValue = iteratedItem;
            }
            // The loop value is bound after the item's own variables and overwrites any of them
            // that share its name.
            varVals.put(repeatExpressionVar, iteratedValue);
            for (Map.Entry<String, NExprNode> e : parsedVars.entrySet()) {
                // Skipping the loop variable's name keeps a parsed definition from replacing the
                // current item.
                if (!Objects.equals(e.getKey(), repeatExpressionVar)) {
                    varVals.put(e.getKey(), evalNode(e.getKey(), e.getValue(), cc));
                }
            }
            boolean b = false;
            b = JvmOnTriggerExprParser2.INSTANCE.evalBoolean(parsedBoolExpr, cc);

            if (forceValue != null) {
                if (JvmOnUtils.isBooleanConvertable(forceValue)) {
                    b = JvmOnUtils.convertToBoolean(forceValue);
                }
            }
            if (b) {
                // The label context reads the same varVals, so it sees every value computed in
                // this pass.
                JvmOnFctEvalBaseContextImpl info = new JvmOnFctEvalBaseContextImpl(
                        this,
                        valuesTracker,
                        varVals::get,
                        true,
                        valuesTracker::getStartVisitTime
                );
                String label = MsgFormatter.formatMessage(message, false, info);
                accepted = true;
                // Results are merged whether or not the pass matched. Later passes overwrite equal
                // keys, while LinkedHashMap keeps each key's first insertion position.
                fullResult.putAll(cc.getResult());
                fullMessages.add(JvmOnEventMessage.of(id, label));
            } else {
                fullResult.putAll(cc.getResult());
            }
        }
        // This also covers an empty repeat list: lastVarVals is then the initial empty map, so the
        // label is formatted with no variables.
        if (!accepted) {
            JvmOnFctEvalBaseContextImpl info = new JvmOnFctEvalBaseContextImpl(
                    this,
                    valuesTracker,
                    lastVarVals::get,
                    true,
                    valuesTracker::getStartVisitTime
            );
            String label = MsgFormatter.formatMessage(message, false, info);
            return new NamePathValueConditionResult(false, JvmOnEventMessage.ofNoMatch(id, "NoMatch(" + label + ",  expected " + expression + ")"), fullResult);
        }
        // The message list holds one entry per matching pass, in pass order.
        return new NamePathValueConditionResult(
                true,
                JvmOnEventMessage.ofList(id, fullMessages.toArray(new JvmOnEventMessage[0])),
                fullResult
        );

    }

    /**
     * The empty case blocks fall through, so each of the four names returns true.
     */
    private boolean isFormattedMessageVar(String name) {
        if (name != null) {
            switch (name) {
                case "name": {}
                case "message": {}
                case "defaultMessage": {}
                case "connectionId": {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For message variables the node must be a literal; its text is formatted against the current
     * context, and a null node gives null.
     */
    private Object evalNode(String key, NExprNode node, JvmOnFctEvalBaseContext cc) {
        if (isFormattedMessageVar(key)) {
            NExprLiteralNode value = (NExprLiteralNode) node;
            if (value != null) {
                return MsgFormatter.formatMessage((String) value.value(), false, cc);
            }
            return null;
        } else {
            return JvmOnTriggerExprParser2.INSTANCE.eval(node, cc);
        }
    }

    @Override
    public String getBaseName() {
        // The constructor parses every non-blank expression, so only a blank, non-null expression
        // without '*' reaches the final return.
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
        return id + "::" + message + " : " + expression + "";
    }

}
