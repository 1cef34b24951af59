/*
 * Performs one dump pass and then fires notifier actions on what it collected. run prints an
 * optional header and tells the service's value listeners a visit has started. It then drives
 * MegaCollector with one TrackerNamePathVisitor, which serves both as the output visitor and as
 * the values tracker. After that comes the optional footer, and the value listeners get the end of
 * the visit with that tracker. runTriggers then tests each action's condition against the tracker
 * and sends accepted events to the service's event listeners and to that action's notifiers.
 */
package net.obnevex.jvmon.commands.dump;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Set;

import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.commands.dump.run.JvmOnMegaCollectorConfig;
import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierAction;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.api.visitor.NamePathValueCondition;
import net.obnevex.jvmon.api.visitor.NamePathValueConditionResult;
import net.obnevex.jvmon.commands.dump.connectors.MegaCollector;
import net.obnevex.jvmon.commands.dump.visitor.TrackerNamePathVisitor;
import net.obnevex.jvmon.service.JvmOnJvmOnService;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.nuts.time.NChronometer;

public class JvmOnActionDataRunnerDump implements JvmOnActionDataRunner {

    private JvmOnJvmManager jvmManager;
    private JvmOnActionData data;
    private JvmOnDumpCommand cmd;
    private JvmOnJvmOnService service;

    /**
     * The service is passed separately from the JVM manager, though the executor passes the same
     * object for both.
     */
    public JvmOnActionDataRunnerDump(JvmOnJvmOnService service, JvmOnJvmManager jvmManager, JvmOnActionData data) {
        this.service = service;
        this.jvmManager = jvmManager;
        this.data = data;
        this.cmd = (JvmOnDumpCommand) data.getConfig();
        if (!(data.getConfig() instanceof JvmOnDumpCommand)) {
            throw new IllegalArgumentException("invalid command dump");
        }
    }

    @Override
    public void run() {
        Instant now = Instant.now();
        NChronometer ch = NChronometer.of();
        if (!data.isNoHeader()) {
            data.getOut().println(JvmOnLogUtils.header(now, data.getRunId(), data.getAppId(), data.getServerId(), null));
        }
        for (JvmOnMapVisitorListener mapVisitorListener : service.getValuesListeners()) {
            mapVisitorListener.onStartVisit();
        }

        // One tracker instance gathers the values during collection, so conditions checked later
        // in runTriggers see exactly what this pass produced.
        TrackerNamePathVisitor trackerNamePathVisitor = new TrackerNamePathVisitor(data);
        new MegaCollector(jvmManager).collect(
                new JvmOnMegaCollectorConfig()
                        .setNow(now)
                        .setVisitor(trackerNamePathVisitor)
                        .setValuesTracker(trackerNamePathVisitor)
                        .setData(data)
        );
        if (!data.isNoFooter()) {
            ch.stop();
            data.getOut().println(JvmOnLogUtils.footer(now, data.getRunId(), data.getAppId(), data.getServerId(), null, ch));
        }
        for (JvmOnMapVisitorListener mapVisitorListener : service.getValuesListeners()) {
            mapVisitorListener.onEndVisit(trackerNamePathVisitor);
        }
        runTriggers(data, trackerNamePathVisitor);
    }

    protected void runTriggers(JvmOnActionData data, ValuesTracker valuesTracker) {
        // One timestamp is taken for the whole trigger pass, so every event raised in it has the
        // same time.
        long now = System.currentTimeMillis();
        // The set merges the service listeners with all action notifiers and drops duplicates
        // while keeping first-seen order. Each listener therefore gets one start and one end call
        // even if it sits in several places.
        Set<JvmOnMapVisitorListener> notifiers = new LinkedHashSet<>();
        notifiers.addAll(service.getEventsListeners());
        for (JvmOnNotifierAction action : data.getActions()) {
            for (JvmOnMapVisitorListener listener : action.getNotifiers()) {
                notifiers.add(listener);
            }
        }
        // Start is sent to every listener before any action is checked, even if no action fires.
        for (JvmOnMapVisitorListener notifier : notifiers) {
            notifier.onStartVisit();
        }
        for (JvmOnNotifierAction action : data.getActions()) {
            // With no condition the action always fires, with a "NoCondition" message and no
            // values.
            if (action.getCondition() == null) {
                NamePathValueConditionResult accepted = new NamePathValueConditionResult(true, JvmOnEventMessage.of("NoCondition", "NoCondition"), null);
                JvmOnNamePathEvent event = null;
                for (JvmOnMapVisitorListener listener : service.getEventsListeners()) {
                    // The event is built lazily, once per action, and the same object goes to the
                    // service listeners and then to this action's notifiers. No event is built
                    // when neither list has entries.
                    if (event == null) {
                        event = new JvmOnNamePathEvent(now, accepted.getMessages(), valuesTracker, accepted.getValues());
                    }
                    // Per-value calls are not deduplicated. A listener in the service list that is
                    // also an action notifier gets the event twice, and service listeners get one
                    // event per firing action.
                    listener.onNamePathValue(event);
                }
                for (JvmOnMapVisitorListener listener : action.getNotifiers()) {
                    if (event == null) {
                        event = new JvmOnNamePathEvent(now, accepted.getMessages(), valuesTracker, accepted.getValues());
                    }
                    listener.onNamePathValue(event);
                }
            } else {
                NamePathValueCondition condition = action.getCondition();
                NamePathValueConditionResult accepted;
                if (condition == null) {
                    accepted = new NamePathValueConditionResult(true, JvmOnEventMessage.of("NoCondition", "NoCondition"), null);
                } else {
                    // The condition is checked against the tracker filled during this pass; a
                    // rejected result sends nothing for this action.
                    accepted = condition.accept(valuesTracker);
                }
                if (accepted.isAccepted()) {
                    JvmOnNamePathEvent event = null;
                    for (JvmOnMapVisitorListener listener : service.getEventsListeners()) {
                        if (event == null) {
                            event = new JvmOnNamePathEvent(now, accepted.getMessages(), valuesTracker, accepted.getValues());
                        }
                        listener.onNamePathValue(event);
                    }
                    for (JvmOnMapVisitorListener listener : action.getNotifiers()) {
                        if (event == null) {
                            event = new JvmOnNamePathEvent(now, accepted.getMessages(), valuesTracker, accepted.getValues());
                        }
                        listener.onNamePathValue(event);
                    }
                }
            }
        }
        // End is sent to the same merged set with the tracker, matching the start calls above.
        for (JvmOnMapVisitorListener notifier : notifiers) {
            notifier.onEndVisit(valuesTracker);
        }
    }

}
