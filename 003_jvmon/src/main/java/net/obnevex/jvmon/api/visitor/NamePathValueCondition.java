package net.obnevex.jvmon.api.visitor;

import net.obnevex.jvmon.api.util.ValuesTracker;

/**
 * A trigger condition, checked against the values tracked in one visit.
 */
public interface NamePathValueCondition {
    NamePathValueConditionResult accept(ValuesTracker valuesTracker);
}
