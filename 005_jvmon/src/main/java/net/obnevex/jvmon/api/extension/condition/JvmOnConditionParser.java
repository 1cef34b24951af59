/*
 * Declares a single-method contract for turning an NElement into a JvmOnConfigCondition, with the
 * JvmOnConfigConditionManager passed as parent.
 */
package net.obnevex.jvmon.api.extension.condition;

import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionManager;
import net.obnevex.nuts.elem.NElement;

public interface JvmOnConditionParser {
    JvmOnConfigCondition parseConfigCondition(NElement element, JvmOnConfigConditionManager parent);
}
