/*
 * Turns a named-tuple config element into a condition object: the function name selects a logical
 * combinator or one of several comparison builders, and everything else yields null. Combinators
 * hand each argument back to the supplied manager, so nested conditions recurse through whichever
 * registered parser accepts them. Comparison cases first collect their arguments, either into an
 * info object or into three positional strings. They then delegate construction to
 * ConfigConditionUtils with the operator chosen by the case label.
 */
package net.obnevex.jvmon.config.fcts;

import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionAnd;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionAndAll;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionManager;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionOr;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionOrAll;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.condition.JvmOnConditionParser;
import net.obnevex.jvmon.util.ConfigConditionUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NTupleElement;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NNameFormat;

public class JvmOnConditionParserCore implements JvmOnConditionParser {

    @Override
    public JvmOnConfigCondition parseConfigCondition(NElement arg, JvmOnConfigConditionManager manager) {
        if (arg.isNamedTuple()) {
            NTupleElement fct = arg.asTuple().get();
            // Names are matched after formatting through NNameFormat.VAR_NAME, so the case labels
            // are compared with the formatted name, not the raw text from the config.
            String fctName = NNameFormat.VAR_NAME.format(fct.name().get());
            switch (fctName) {
                case "or": {
                    JvmOnConfigConditionOr instance = new JvmOnConfigConditionOr();
                    // Each parameter is parsed through the manager, not this class, so an operand
                    // may be any condition a registered parser knows; operand order follows
                    // parameter order, and a failure in any operand propagates as the manager's
                    // exception.
                    instance.operands = fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                    return instance;
                }
                // Three spellings share one case; the same holds for all, allOf and andAll below.
                case "any":
                case "anyOf":
                case "orAll": {
                    JvmOnConfigConditionOrAll instance = new JvmOnConfigConditionOrAll();
                    instance.operands = fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                    return instance;
                }
                case "and": {
                    JvmOnConfigConditionAnd instance = new JvmOnConfigConditionAnd();
                    instance.operands = fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                    return instance;
                }
                case "all":
                case "allOf":
                case "andAll": {
                    JvmOnConfigConditionAndAll instance = new JvmOnConfigConditionAndAll();
                    instance.operands = fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                    return instance;
                }
                // Param variants read their unconsumed string as a parameter id, Expr variants
                // read it as expression text; the label's wording picks GT, GTE, LT or LTE.
                case "isParamGreaterThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GT, parseIsParamComparableInfo(fct));
                }
                case "isParamGreaterOrEqualThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GTE, parseIsParamComparableInfo(fct));
                }
                case "isParamLessThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LT, parseIsParamComparableInfo(fct));
                }
                case "isParamLessOrEqualThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LTE, parseIsParamComparableInfo(fct));
                }
                case "isExprGreaterThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GT, parseIsExprComparableInfo(fct));
                }
                case "isExprGreaterOrEqualThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GTE, parseIsExprComparableInfo(fct));
                }
                case "isExprLessThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LT, parseIsExprComparableInfo(fct));
                }
                case "isExprLessOrEqualThan": {
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LTE, parseIsExprComparableInfo(fct));
                }
                // CalculatedPercent and Relative variants take three positional strings instead of
                // the default-parameter scan.
                case "isParamGreaterThanCalculatedPercent": {
                    return parseParamComparableCalculatedPercent(fct, ConfigConditionUtils.VarOp.GT);
                }
                case "isParamGreaterOrEqualThanCalculatedPercent": {
                    return parseParamComparableCalculatedPercent(fct, ConfigConditionUtils.VarOp.GTE);
                }
                case "isParamLessThanCalculatedPercent": {
                    return parseParamComparableCalculatedPercent(fct, ConfigConditionUtils.VarOp.LT);
                }
                case "isParamLessOrEqualThanCalculatedPercent": {
                    return parseParamComparableCalculatedPercent(fct, ConfigConditionUtils.VarOp.LTE);
                }
                case "isParamGreaterThanRelative": {
                    return parseIsParamComparableRelative(fct, ConfigConditionUtils.VarOp.GT);
                }
                case "isParamGreaterOrEqualThanRelative": {
                    return parseIsParamComparableRelative(fct, ConfigConditionUtils.VarOp.GTE);
                }
                case "isParamLessThanRelative": {
                    return parseIsParamComparableRelative(fct, ConfigConditionUtils.VarOp.LT);
                }
                case "isParamLessOrEqualThanRelative": {
                    return parseIsParamComparableRelative(fct, ConfigConditionUtils.VarOp.LTE);
                }
                // Unknown names fall out of the switch to the null return below.
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Takes the first three string parameters in order, skipping non-strings and ignoring any
     * fourth string; for params ("a", 5, "b", "c", "d") that gives base "a", value name "b" and
     * max name "c".
     */
    private static JvmOnConfigCondition parseParamComparableCalculatedPercent(NTupleElement fct, ConfigConditionUtils.VarOp op) {
        String param1 = null;
        String param2 = null;
        String param3 = null;
        for (NElement param : fct.params()) {
            if (param.isString()) {
                if (param1 == null) {
                    param1 = param.asStringValue().get();
                } else if (param2 == null) {
                    param2 = param.asStringValue().get();
                } else if (param3 == null) {
                    param3 = param.asStringValue().get();
                }
            }
        }
        // Blank or absent strings fail fast, checked in base, value, max order, with the tuple
        // text in the message.
        if (NBlankable.isBlank(param1)) {
            throw new IllegalArgumentException("missing base in " + fct);
        }
        if (NBlankable.isBlank(param2)) {
            throw new IllegalArgumentException("missing value name in " + fct);
        }
        if (NBlankable.isBlank(param3)) {
            throw new IllegalArgumentException("missing max name in " + fct);
        }

        // The raw tuple name is passed, not the formatted one, along with the full parameter list
        // and three explicit nulls.
        return ConfigConditionUtils.createIsParamPercentComparableConditionBaseValueNameMaxName(
                fct.name().get(),
                op,
                JvmOnParam.of(param1),
                param2,
                param3,
                fct.params(),
                null, null, null
        );
    }

    /**
     * Gathers strings exactly as the percent variant does, but its error messages omit the tuple
     * text and construction goes to the base/percent-name/value-name builder.
     */
    private static JvmOnConfigCondition parseIsParamComparableRelative(NTupleElement fct, ConfigConditionUtils.VarOp op) {
        String param1 = null;
        String param2 = null;
        String param3 = null;
        for (NElement param : fct.params()) {
            if (param.isString()) {
                if (param1 == null) {
                    param1 = param.asStringValue().get();
                } else if (param2 == null) {
                    param2 = param.asStringValue().get();
                } else if (param3 == null) {
                    param3 = param.asStringValue().get();
                }
            }
        }
        if (NBlankable.isBlank(param1)) {
            throw new IllegalArgumentException("missing base");
        }
        if (NBlankable.isBlank(param2)) {
            throw new IllegalArgumentException("missing value name");
        }
        if (NBlankable.isBlank(param3)) {
            throw new IllegalArgumentException("missing max name");
        }

        return ConfigConditionUtils.createIsParamPercentComparableConditionBasePercentNameValueName(
                fct.name().get(),
                op,
                JvmOnParam.of(param1),
                param2,
                param3,
                fct.params(),
                null, null, null
        );
    }

    /**
     * Each parameter is first offered to parseDefaultParam; only those it declines and that are
     * strings become the variable, so with two such strings the later one overwrites the earlier.
     */
    private static ConfigConditionUtils.IsComparableInfo parseIsParamComparableInfo(NTupleElement fct) {
        ConfigConditionUtils.IsComparableInfo info = new ConfigConditionUtils.IsComparableInfo();
        // Unlike the dispatch switch, the stored name uses CLASS_NAME formatting.
        info.fctName = NNameFormat.CLASS_NAME.format(fct.name().get());
        for (NElement e : fct.params()) {
            if (!ConfigConditionUtils.parseDefaultParam(e, info)) {
                if (e.isAnyString()) {
                    info.varPath = ConfigConditionUtils.TypedVar.ofId(JvmOnParam.of(e.asStringValue().get()));
                }
            }
        }
        return info;
    }

    /**
     * Same scan as the Param variant, but the string is kept as expression text via
     * TypedVar.ofExpr instead of being wrapped by JvmOnParam.of.
     */
    private static ConfigConditionUtils.IsComparableInfo parseIsExprComparableInfo(NTupleElement fct) {
        ConfigConditionUtils.IsComparableInfo info = new ConfigConditionUtils.IsComparableInfo();
        info.fctName = NNameFormat.CLASS_NAME.format(fct.name().get());
        for (NElement e : fct.params()) {
            if (!ConfigConditionUtils.parseDefaultParam(e, info)) {
                if (e.isAnyString()) {
                    info.varPath = ConfigConditionUtils.TypedVar.ofExpr(e.asStringValue().get());
                }
            }
        }
        return info;
    }


}
