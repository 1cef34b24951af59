package net.obnevex.jvmon.api.visitor;

import net.obnevex.jvmon.api.util.ValuesTracker;

/**
 * Listener over one value-collection pass: onStartVisit, then onNamePathValue for each value,
 * then onEndVisit with the values of the whole pass. Each step does nothing unless overridden,
 * so a listener implements only the steps it needs.
 */
public interface JvmOnMapVisitorListener {

    default void onStartVisit() {
    }

    default void onNamePathValue(JvmOnNamePathEvent event) {
    }

    default void onEndVisit(ValuesTracker valuesTracker) {
    }
}
