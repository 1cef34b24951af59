/*
 * Turns a condition written as a named tuple into a comparison condition for one of three function
 * names. The name is normalised with NNameFormat.VAR_NAME, and the matching case fills an
 * IsComparableInfo through the shared steps below. Those steps are: parse the default parameters,
 * set a percent variable path and an absolute variable path, set the default display name and
 * units, and declare the extension the value needs. Each case then builds the condition with
 * createIsComparable. Other elements and other names give null.
 */
package net.obnevex.jvmon.extension.configparser;

import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionManager;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.condition.JvmOnConditionParser;
import net.obnevex.jvmon.util.ConfigConditionUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NTupleElement;
import net.obnevex.nuts.util.NNameFormat;

public class JvmOnConditionParserOsLib implements JvmOnConditionParser {

    @Override
    public JvmOnConfigCondition parseConfigCondition(NElement arg, JvmOnConfigConditionManager manager) {
        // Only named tuples can match; a plain value or an anonymous tuple falls through to the
        // null result.
        if (arg.isNamedTuple()) {
            NTupleElement fct = arg.asTuple().get();
            ConfigConditionUtils.IsComparableInfo info = new ConfigConditionUtils.IsComparableInfo();
            // The case labels are compared with the formatted name, not with the name as written
            // in the config.
            info.fctName = NNameFormat.VAR_NAME.format(fct.name().get());
            switch (info.fctName) {
                case "highHeapMemoryUsagePercent": {
                    ConfigConditionUtils.parseDefaultParams(fct.params(), info);
                    // The percentage is computed by an expression from the heap usage's used and
                    // max attributes, while the absolute value reads used directly.
                    info.varPath = ConfigConditionUtils.TypedVar.ofExpr("percent('java.lang:type=Memory.HeapMemoryUsage','used','max')");
                    info.varAbsolutePath = ConfigConditionUtils.TypedVar.ofId(JvmOnParam.of("java.lang:type=Memory.HeapMemoryUsage.used"));
                    info.setDefaultVarName("Used App Memory");
                    info.percent = true;
                    info.asBytes();
                    // Declares that this condition depends on the "jvm" extension.
                    info.require("jvm");
                    // GTE is used, so the condition compares the value as greater than or equal to
                    // the configured threshold.
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GTE, info);
                }
                case "highOsMemoryUsagePercent": {
                    ConfigConditionUtils.parseDefaultParams(fct.params(), info);
                    // Both paths start from the os.free extension's memory node: usedPercent for
                    // the percentage and used for the absolute value in bytes.
                    info.varPath =  ConfigConditionUtils.TypedVar
                            .ofId(JvmOnParam.of("net.obnevex.jvmon.extensions.os.free").resolve("memory").resolve("usedPercent"));
                    info.varAbsolutePath = ConfigConditionUtils.TypedVar
                            .ofId(JvmOnParam.of("net.obnevex.jvmon.extensions.os.free").resolve("memory").resolve("used"));
                    info.setDefaultVarName("Used System Memory");
                    info.asPercent();
                    info.asBytes();
                    info.require("free");
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.GTE, info);
                }
                case "lowOsPartitionUsableSpacePercent": {
                    String partition = null;
                    // Any string argument left by parseDefaultParams is taken as the partition
                    // name, and the last one wins. With none, partition stays null and goes to
                    // JvmOnParam.set and require unchanged.
                    for (NElement e : ConfigConditionUtils.parseDefaultParams(fct.params(), info)) {
                        if (e.isString()) {
                            partition = e.asStringValue().get();
                        }
                    }
                    // The partition name is set as the "name" key on the DiskMonitor parameter
                    // before resolving the attribute, so each partition gets its own variable
                    // path.
                    info.varPath =  ConfigConditionUtils.TypedVar
                            .ofId(JvmOnParam.of("net.obnevex.jvmon.extensions.DiskMonitor")
                                    .set("name", partition)
                                    .resolve("usableSpacePercent"));
                    info.varAbsolutePath = ConfigConditionUtils.TypedVar
                            .ofId(JvmOnParam.of("net.obnevex.jvmon.extensions.DiskMonitor")
                                    .set("name", partition)
                            .resolve("usableSpace"));
                    info.setDefaultVarName("Usable Disk");
                    info.asPercent();
                    info.asBytes();
                    info.require("disk", partition);
                    // LTE is used, the opposite direction to the two high-usage cases, because the
                    // condition compares usable space as at or below the threshold.
                    return ConfigConditionUtils.createIsComparable(ConfigConditionUtils.VarOp.LTE, info);
                }
            }
        }
        // Returned for anything that is not a named tuple or whose formatted name matches no case.
        return null;
    }
}
