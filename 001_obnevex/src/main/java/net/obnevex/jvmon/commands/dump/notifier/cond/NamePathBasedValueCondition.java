/*
 * Adds a required base name to the name-path value condition contract.
 */
package net.obnevex.jvmon.commands.dump.notifier.cond;

import net.obnevex.jvmon.api.visitor.NamePathValueCondition;

public abstract class NamePathBasedValueCondition implements NamePathValueCondition {
    public abstract String getBaseName();
}
