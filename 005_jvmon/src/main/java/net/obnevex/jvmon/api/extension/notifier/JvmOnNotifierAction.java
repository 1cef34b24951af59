/*
 * Ties a value condition to the notifiers it should trigger and to the group that receives its
 * events. Setters return this so that calls can be chained.
 */
package net.obnevex.jvmon.api.extension.notifier;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.visitor.NamePathValueCondition;

public class JvmOnNotifierAction {
    private NamePathValueCondition condition;
    /**
     * Starts as an empty mutable list. getNotifiers returns this live list, so callers can add to
     * it; setNotifiers replaces it with the list given, without copying it.
     */
    private List<JvmOnNotifier> notifiers = new ArrayList<>();
    /**
     * Null until setJvmOnNotifierBaseGroup is called.
     */
    private JvmOnNotifierBaseGroup jvmOnNotifierBaseGroup;

    public NamePathValueCondition getCondition() {
        return condition;
    }

    public JvmOnNotifierAction setCondition(NamePathValueCondition condition) {
        this.condition = condition;
        return this;
    }

    public List<JvmOnNotifier> getNotifiers() {
        return notifiers;
    }

    public JvmOnNotifierAction setNotifiers(List<JvmOnNotifier> notifiers) {
        this.notifiers = notifiers;
        return this;
    }

    /**
     * The group that receives this action's events and passes them on to its notifiers.
     */
    public JvmOnNotifierBaseGroup getJvmOnNotifierBaseGroup() {
        return jvmOnNotifierBaseGroup;
    }

    public JvmOnNotifierAction setJvmOnNotifierBaseGroup(JvmOnNotifierBaseGroup jvmOnNotifierBaseGroup) {
        this.jvmOnNotifierBaseGroup = jvmOnNotifierBaseGroup;
        return this;
    }
}
