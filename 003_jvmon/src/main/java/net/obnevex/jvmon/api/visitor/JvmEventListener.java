package net.obnevex.jvmon.api.visitor;

/**
 * Receives the trigger events fired during a pass: onStartVisit once at the start of the pass,
 * then onEvent for each event.
 */
public interface JvmEventListener {

    void onStartVisit();

    void onEvent(JvmOnNamePathEvent event);
}
