/*
 * Builds threshold conditions from configuration elements. Parameter elements are first folded
 * into a mutable IsComparableInfo: numbers become thresholds, and named pairs set the message,
 * name, id and unit. The percent builders then set the value path and an optional absolute-value
 * path, and createIsComparable turns the info into one expression condition per threshold,
 * combined with OR. Each sub-condition carries a message template, an id, variables written as
 * expression text, and the sources it requires. TypedVar records whether a path is read with
 * get('...') or inserted as a raw expression.
 */
package net.obnevex.jvmon.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionExpr;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementType;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NStringUtils;

public class ConfigConditionUtils {
    /**
     * Sorts info.thresholds in place, so the caller's list is reordered: ascending for LT and LTE,
     * descending for GT and GTE. For example, GT with 80, 95, 90 yields sub-conditions for 95, 90
     * and 80 in that order.
     */
    public static JvmOnConfigCondition createIsComparable(VarOp operator, IsComparableInfo info) {
        String operatorString = "<";
        // A null operator throws NullPointerException at this switch.
        switch (operator) {
            case LT: {
                info.thresholds.sort(Comparator.comparingDouble(Number::doubleValue));
                operatorString = "<";
                break;
            }
            case LTE: {
                info.thresholds.sort(Comparator.comparingDouble(Number::doubleValue));
                operatorString = "<=";
                break;
            }
            case GT: {
                info.thresholds.sort((x, y) -> Double.compare(y.doubleValue(), x.doubleValue()));
                operatorString = ">";
                break;
            }
            case GTE: {
                info.thresholds.sort((x, y) -> Double.compare(y.doubleValue(), x.doubleValue()));
                operatorString = ">=";
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported operator: " + operator);
            }
        }

        String defaultMessage;
        // In percent mode the value and threshold both appear with a % sign, and the unit is
        // applied only to the absolute value in parentheses. For example, BYTES with ">" gives
        // "{{name}} {{value}}% > {{threshold}}% ({{formatBytes(valueAbs)}})".
        if (info.percent) {
            defaultMessage = "{{name}} {{value}}% " + operatorString + " {{threshold}}%";
            if (info.varAbsolutePath != null) {
                defaultMessage = defaultMessage + " ({{" + varWithUnit("valueAbs", info.unit) + "}})";
            }
        } else {
            defaultMessage = "{{name}} {{" + varWithUnit("value", info.unit) + "}} " + operatorString + " {{" + varWithUnit("threshold", info.unit) + "}}";
        }
        // A user message can embed {{defaultMessage}} to wrap the generated text. A blank message
        // becomes the default text alone.
        String message = info.message;
        if (NBlankable.isBlank(message)) {
            message = "{{defaultMessage}}";
        }
        message = message.replace("{{defaultMessage}}", defaultMessage);
        String varName = info.varName;
        NAssert.requireNamedNonNull(info.varPath, "varPath");
        // A name is derived only when none was given and the path is an ID; it is the last segment
        // of the parsed path. An EXPR path leaves the name null.
        if (varName == null) {
            if (info.varPath.type() == VarType.ID) {
                JvmOnParam parsedPath = JvmOnParam.parse(info.varPath.value());
                varName = parsedPath.getLastString();
            }
        }
        // These final copies exist because the lambda below can capture only effectively final
        // locals.
        String finalVarName = varName;
        String finalMsg = message;
        String finalEventId = info.eventId;
        String finalOperatorString = operatorString;
        JvmOnConfigCondition[] subConds =
                info.thresholds
                        .stream().map(threshold -> {
                            JvmOnConfigConditionExpr cc = new JvmOnConfigConditionExpr();
                            // Without an eventId, a name "heap" and threshold 90 give the
                            // class-name-formatted "heap" followed by "90". With an eventId,
                            // {{name}} and {{threshold}} are substituted before formatting, and a
                            // null name is inserted as the text "null".
                            if (NBlankable.isBlank(finalEventId)) {
                                if (!NBlankable.isBlank(finalVarName)) {
                                    cc.id = NNameFormat.CLASS_NAME.format(finalVarName)+threshold;
                                } else {
                                    cc.id = NNameFormat.CLASS_NAME.format(info.fctName)
                                            + "(" + info.varPath.value() + "," + threshold + ")"
                                    ;
                                }
                            } else {
                                cc.id = NNameFormat.CLASS_NAME.format(finalEventId.replace("{{name}}", String.valueOf(finalVarName)).replace("{{threshold}}", String.valueOf(threshold)));
                            }
                            // LinkedHashMap keeps the variables in insertion order. A later put on
                            // the same key, such as conditionId for pattern paths, replaces the
                            // value but keeps the original position.
                            cc.vars = new LinkedHashMap<>();
                            if (info.varPath.type() == VarType.ID) {
                                // The path is stored as a double-quoted string literal, so the
                                // expression reads it as text, not as a lookup.
                                cc.vars.put("conditionId", NStringUtils.formatStringLiteral(info.varPath.value(), NElementType.DOUBLE_QUOTED_STRING));
                            }
                            // An ID absolute path is read with get('...'), while an EXPR absolute
                            // path is inserted as written.
                            if (info.varAbsolutePath != null) {
                                if (info.varAbsolutePath.type() == VarType.ID) {
                                    cc.vars.put("valueAbs", "get('" + info.varAbsolutePath.value() + "')");
                                } else if (info.varAbsolutePath.type() == VarType.EXPR) {
                                    cc.vars.put("valueAbs", info.varAbsolutePath.value());
                                }
                            }
                            cc.vars.put("threshold", threshold.toString());
                            cc.vars.put("name", finalVarName);
                            cc.msg = finalMsg;
                            // A pattern path makes the condition repeat over every name path that
                            // findNamePathsAndVars returns, each bound to cvalue. conditionId and
                            // value are then computed from cvalue, overriding the literal set
                            // above.
                            if (info.varPath.type() == VarType.ID && JvmOnParam.parse(info.varPath.value).isPattern()) {
                                cc.repeatExpr = "findNamePathsAndVars('" + info.varPath.value() + "')";
                                cc.repeatExprVar = "cvalue";
                                cc.vars.put("conditionId", "string(cvalue)");
                                cc.vars.put("value", "get(cvalue)");
                            } else if (info.varPath.type() == VarType.ID) {
                                cc.vars.put("value", "get('" + info.varPath.value() + "')");
                                cc.vars.put("cvalue", "get('" + info.varPath.value() + "')");
                            } else if (info.varPath.type() == VarType.EXPR) {
                                cc.vars.put("value", info.varPath.value());
                                cc.vars.put("cvalue", info.varPath.value());
                            }
                            // Compares the value variable with the threshold variable using the
                            // chosen operator, for example "value >= threshold".
                            cc.expr = "value " + finalOperatorString + " threshold";
                            // A null requireSources list gives an empty array.
                            cc.requireSources = info.requireSources == null ? new JvmOnSourceRequiredSource[0] : info.requireSources.toArray(new JvmOnSourceRequiredSource[0]);
                            return cc;
                        }).toArray(JvmOnConfigCondition[]::new);
        // One sub-condition per threshold, so with no thresholds ofOr receives an empty array.
        return JvmOnConfigCondition.ofOr(subConds);
    }

    /**
     * Compares the percent value/max of two values under base, e.g. base "mem", "used", "max"
     * compares percent('mem','used','max') with each threshold; base.valueName is shown as the
     * absolute value and, by default, names the condition. The trailing arguments are defaults
     * that the params may override (null for none); requiredSource names a source the condition
     * needs.
     */
    public static JvmOnConfigCondition createIsParamPercentComparableConditionBaseValueNameMaxName(
            String fctName, VarOp operator, JvmOnParam base, String valueName, String maxName, List<NElement> params,
            String defaultVarName, JvmOnVarUnit unit, String requiredSource) {
        // Params are applied before the defaults, so the condition's explicit settings win.
        IsComparableInfo info = createPercentInfo(fctName, unit, params, defaultVarName, requiredSource);
        // base is inserted through its toString form, inside quotes, into the expression text.
        info.varPath = TypedVar.ofExpr("percent('" + base + "','" + valueName + "','" + maxName + "')");
        info.varAbsolutePath = TypedVar.ofId(base.resolve(valueName));
        // setDefaultVarName fills only a blank name, so valueName applies only when neither a
        // "name" param nor defaultVarName supplied one.
        info.setDefaultVarName(valueName);
        return createIsComparable(operator, info);
    }

    /**
     * Compares a percent already tracked at base.percentName with each threshold; base.valueName
     * is shown as the absolute value. The trailing arguments are as in the BaseValueNameMaxName
     * variant.
     */
    public static JvmOnConfigCondition createIsParamPercentComparableConditionBasePercentNameValueName(
            String fctName, VarOp operator, JvmOnParam base, String percentName, String valueName, List<NElement> params,
            String defaultVarName, JvmOnVarUnit unit, String requiredSource) {
        IsComparableInfo info = createPercentInfo(fctName, unit, params, defaultVarName, requiredSource);
        // The percent is read directly from the tracked path. If the name is still null,
        // createIsComparable derives it from the last segment of this path.
        info.varPath = TypedVar.ofId(base.resolve(percentName));
        info.varAbsolutePath = TypedVar.ofId(base.resolve(valueName));
        return createIsComparable(operator, info);
    }

    /**
     * The unit argument is set before the params are parsed, so a "unit" param overrides it.
     * setDefaultVarName runs after parsing, so a "name" param wins over defaultVarName. Elements
     * the parser did not consume are dropped here.
     */
    private static IsComparableInfo createPercentInfo(String fctName, JvmOnVarUnit unit, List<NElement> params, String defaultVarName, String requiredSource) {
        IsComparableInfo info = new IsComparableInfo().asPercent();
        info.fctName = fctName;
        if (unit != null) {
            info.unit = unit;
        }
        parseDefaultParams(params, info);
        info.setDefaultVarName(defaultVarName);
        if (requiredSource != null) {
            // Adds the source with no extra arguments.
            info.require(requiredSource);
        }
        return info;
    }

    /**
     * A null or NONE unit returns the bare name. For example, DURATION with "threshold" gives
     * "formatDuration(threshold)".
     */
    private static String varWithUnit(String varName, JvmOnVarUnit unit) {
        if (unit == JvmOnVarUnit.BYTES) {
            return "formatBytes(" + varName + ")";
        }
        if (unit == JvmOnVarUnit.DURATION) {
            return "formatDuration(" + varName + ")";
        }
        if (unit == JvmOnVarUnit.FREQUENCY) {
            return "formatFrequency(" + varName + ")";
        }
        if (unit == JvmOnVarUnit.DISTANCE) {
            return "formatDistance(" + varName + ")";
        }
        return varName;
    }

    /**
     * Mutates info and returns the elements it did not consume, in input order.
     */
    public static List<NElement> parseDefaultParams(List<NElement> all, IsComparableInfo info) {
        List<NElement> unprocessed = new ArrayList<>();
        for (NElement e : all) {
            if (!parseDefaultParam(e, info)) {
                unprocessed.add(e);
            }
        }
        return unprocessed;
    }

    public static boolean parseDefaultParam(NElement e, IsComparableInfo info) {
        // Numbers are appended in the given order; createIsComparable sorts them later.
        if (e.isNumber()) {
            info.thresholds.add(e.asNumberValue().get());
            return true;
        } else if (e.isNamedPair()) {
            String pairKey = e.asPair().get().key().asStringValue().get();
            // Only these four keys are recognised. Any other key, and any element that is neither
            // a number nor a named pair, returns false. A repeated key overwrites the earlier
            // value.
            switch (pairKey) {
                case "message": {
                    info.message = e.asPair().get().value().asStringValue().get();
                    return true;
                }
                case "name": {
                    info.varName = e.asPair().get().value().asStringValue().get();
                    return true;
                }
                case "id": {
                    info.eventId = e.asPair().get().value().asStringValue().get();
                    return true;
                }
                case "unit": {
                    String unit = e.asPair().get().value().asStringValue().get();
                    // Unit text that does not parse sets the unit to null, which varWithUnit
                    // treats as no unit.
                    info.unit = JvmOnVarUnit.parse(unit).orNull();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For ID the value is the JvmOnParam text, read later with get('...'). For EXPR the value is
     * raw expression text.
     */
    public static class TypedVar {
        private VarType type;
        private String value;


        public static TypedVar ofId(JvmOnParam value) {
            return new TypedVar(VarType.ID, value.toString());
        }

        public static TypedVar ofExpr(String value) {
            return new TypedVar(VarType.EXPR, value);
        }

        public TypedVar(VarType type, String value) {
            this.type = type;
            this.value = value;
        }

        public VarType type() {
            return type;
        }

        public String value() {
            return value;
        }
    }

    /**
     * Mutable settings passed between the parsers and createIsComparable. The unit starts as NONE,
     * and thresholds and requireSources start empty.
     */
    public static class IsComparableInfo {
        public String fctName;
        public TypedVar varPath = null;
        public TypedVar varAbsolutePath = null;
        public String eventId = null;
        public String message = null;
        public String varName = null;
        public boolean percent = false;
        public JvmOnVarUnit unit = JvmOnVarUnit.NONE;
        public List<Number> thresholds = new ArrayList<>();
        public List<JvmOnSourceRequiredSource> requireSources = new ArrayList<>();

        public IsComparableInfo asPercent() {
            this.percent = true;
            return this;
        }

        public IsComparableInfo asBytes() {
            this.unit = JvmOnVarUnit.BYTES;
            return this;
        }

        public IsComparableInfo asDuration() {
            this.unit = JvmOnVarUnit.DURATION;
            return this;
        }

        public IsComparableInfo asDistance() {
            this.unit = JvmOnVarUnit.DISTANCE;
            return this;
        }

        public IsComparableInfo asFrequency() {
            this.unit = JvmOnVarUnit.FREQUENCY;
            return this;
        }

        public IsComparableInfo withoutUnit() {
            this.unit = JvmOnVarUnit.NONE;
            return this;
        }

        public IsComparableInfo require(String name, String ... args) {
            this.requireSources.add(new JvmOnSourceRequiredSource(name, args));
            return this;
        }

        /**
         * A blank default is ignored, and a name that is already non-blank is kept.
         */
        public IsComparableInfo setDefaultVarName(String defaultVarName) {
            if(NBlankable.isBlank(defaultVarName)) {
                // don't set the default varName...
            }else {
                if (NBlankable.isBlank(this.varName)) {
                    this.varName = defaultVarName;
                }
            }
            return this;
        }
    }

    /**
     * createIsComparable maps each constant to the operator text <, <=, > or >=.
     */
    public enum VarOp {
        LT,
        LTE,
        GT,
        GTE,
    }

    public enum VarType {
        ID,
        EXPR,
    }

}
