package net.obnevex.jvmon.api.commands.dump;

import net.obnevex.nuts.elem.NElement;

/**
 * Turns a condition element of the config into a condition, through the registered parsers.
 */
public interface JvmOnConfigConditionManager {

    JvmOnConfigCondition parseConfigCondition(NElement element);
}
