/*
 * Turns a named uplet element from configuration into a condition object. The or, and, and the
 * "all"-style combinators build operand arrays by sending each parameter back through the manager,
 * so nested operands may come from any registered parser. The comparison names build an
 * IsComparableInfo from the parameters and hand it to ConfigConditionUtils.createIsComparable with
 * GT, GTE, LT or LTE. Any other input returns null, leaving the manager to try its other parsers.
 */
package net.obnevex.jvmon.config.fcts;

import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionAnd;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionAndAll;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionManager;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionOr;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionOrAll;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.extension.condition.JvmOnConditionParser;
import net.obnevex.jvmon.util.ConfigConditionUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NUpletElement;
import net.obnevex.nuts.util.NNameFormat;

public class JvmOnConditionParserCore implements JvmOnConditionParser {

    @Override
    public JvmOnConfigCondition parseConfigCondition(NElement arg, JvmOnConfigConditionManager manager){
        if (arg.isNamedUplet()){
                NUpletElement fct = (NUpletElement) arg.asUplet().get();
                // The case labels are compared with the name after VAR_NAME formatting, not with
                // the raw name as written in the config.
                String fctName = NNameFormat.VAR_NAME.format(fct.name().get());
                switch (fctName){
                    case "or":{
                        JvmOnConfigConditionOr instance = new JvmOnConfigConditionOr();
                        // Operands go through the manager rather than this parser, so plugin
                        // conditions may be nested; there is one operand per parameter, and an
                        // empty array when there are none.
                        instance.operands= fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                        return instance;
                    }
                    // orAll, any and anyOf are aliases that all yield the same OrAll type; the
                    // same holds for andAll, all and allOf below.
                    case "orAll":
                    case "any":
                    case "anyOf":
                        {
                        JvmOnConfigConditionOrAll instance = new JvmOnConfigConditionOrAll();
                        instance.operands= fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                        return instance;
                    }
                    case "and":{
                        JvmOnConfigConditionAnd instance = new JvmOnConfigConditionAnd();
                        instance.operands= fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                        return instance;
                    }
                    case "andAll":
                    case "all":
                    case "allOf":{
                        JvmOnConfigConditionAndAll instance = new JvmOnConfigConditionAndAll();
                        instance.operands= fct.params().stream().map(e -> manager.parseConfigCondition(e)).toArray(JvmOnConfigCondition[]::new);
                        return instance;
                    }

                    // In the Param variants the string parameter is read as a NamePath id.
                    case "isParamGreaterThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GT,parseIsParamComparableInfo(fct));
                    }
                    case "isParamGreaterOrEqualThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GTE,parseIsParamComparableInfo(fct));
                    }
                    case "isParamLessThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LT,parseIsParamComparableInfo(fct));
                    }
                    case "isParamLessOrEqualThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LTE,parseIsParamComparableInfo(fct));
                    }

                    // In the Expr variants the string parameter is kept as expression text.
                    case "isExprGreaterThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GT,parseIsExprComparableInfo(fct));
                    }
                    case "isExprGreaterOrEqualThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GTE,parseIsExprComparableInfo(fct));
                    }
                    case "isExprLessThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LT,parseIsExprComparableInfo(fct));
                    }
                    case "isExprLessOrEqualThan":{
                        return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LTE,parseIsExprComparableInfo(fct));
                    }

                }
        }
        // null means "not handled here", and is reached for non-uplet input and for unknown names;
        // the manager then asks the next parser.
        return null;
    }

    /**
     * Each parameter is first offered to parseDefaultParam. Any string it does not consume becomes
     * varPath, so when there are several the last one wins. Other parameters it does not consume
     * are ignored, and fctName is the raw name in CLASS_NAME format.
     */
    private static ConfigConditionUtils.IsComparableInfo parseIsParamComparableInfo(NUpletElement fct) {
        ConfigConditionUtils.IsComparableInfo info=new ConfigConditionUtils.IsComparableInfo();
        info.fctName= NNameFormat.CLASS_NAME.format(fct.name().get());
        for (NElement e : fct.params()) {
            if(!ConfigConditionUtils.parseDefaultParam(e,info)){
                if(e.isAnyString()) {
                    info.varPath = ConfigConditionUtils.TypedVar.ofId(NamePath.of(e.asStringValue().get()));
                }
            }
        }
        return info;
    }

    /**
     * Same as parseIsParamComparableInfo, except that the leftover string is stored as an
     * expression through TypedVar.ofExpr.
     */
    private static ConfigConditionUtils.IsComparableInfo parseIsExprComparableInfo(NUpletElement fct) {
        ConfigConditionUtils.IsComparableInfo info=new ConfigConditionUtils.IsComparableInfo();
        info.fctName= NNameFormat.CLASS_NAME.format(fct.name().get());
        for (NElement e : fct.params()) {
            if(!ConfigConditionUtils.parseDefaultParam(e,info)){
                if(e.isAnyString()) {
                    info.varPath = ConfigConditionUtils.TypedVar.ofExpr(e.asStringValue().get());
                }
            }
        }
        return info;
    }

}
