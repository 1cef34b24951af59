/*
 * Carries out one dump pass. It prints an optional header, starts a visit on the service's value
 * listeners, and lets MegaCollector walk the JVM manager's values into a tracking visitor. It then
 * prints an optional footer and ends the listeners' visit with the tracker. runTriggers then
 * checks each notifier action's condition against the tracked values and delivers the events that
 * fire. The service's event listeners are attached to each action's group only while runTriggers
 * runs.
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
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierBaseGroup;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmEventListener;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.api.visitor.NamePathValueCondition;
import net.obnevex.jvmon.api.visitor.NamePathValueConditionResult;
import net.obnevex.jvmon.commands.dump.connectors.MegaCollector;
import net.obnevex.jvmon.commands.dump.visitor.TrackerNamePathVisitor;
import net.obnevex.jvmon.service.JvmOnService;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.nuts.mon.NChronometer;

public class JvmOnActionDataRunnerDump implements JvmOnActionDataRunner {

    private JvmOnJvmManager jvmManager;
    private JvmOnActionData data;
    private JvmOnDumpCommand cmd;
    private JvmOnService service;
    /**
     * Kept by the runner, so a runner reused for several passes compares each value with the
     * previous pass (incremental output).
     */
    private final TrackerNamePathVisitor trackerNamePathVisitor;

    /**
     * Requires data.getConfig() to be a JvmOnDumpCommand.
     */
    public JvmOnActionDataRunnerDump(JvmOnService service, JvmOnJvmManager jvmManager, JvmOnActionData data) {
        this.service = service;
        this.jvmManager = jvmManager;
        this.data = data;
        this.cmd = (JvmOnDumpCommand) data.getConfig();
        if (!(data.getConfig() instanceof JvmOnDumpCommand)) {
            throw new IllegalArgumentException("invalid command dump");
        }
        this.trackerNamePathVisitor = new TrackerNamePathVisitor(data);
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
        // One tracker acts as both visitor and values tracker, so whatever it records during
        // collection is what listeners and triggers read afterwards.
        new MegaCollector(jvmManager)
                .collect(new JvmOnMegaCollectorConfig()
                        .setNow(now)
                        .setVisitor(trackerNamePathVisitor)
                        .setValuesTracker(trackerNamePathVisitor)
                        .setData(data)
                );

        // The chronometer stops only when a footer is printed, so the footer's time covers header
        // printing and collection.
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
        // Epoch milliseconds, one value shared by every event of this pass.
        long now = System.currentTimeMillis();
        // Service value listeners come first, then each action's group in order; the LinkedHashSet
        // drops duplicates, so a group shared by two actions gets one start call and one end call.
        Set<JvmOnMapVisitorListener> visitors = new LinkedHashSet<>();
        visitors.addAll(service.getValuesListeners());

        for (JvmOnNotifierAction action : data.getActions()) {
            visitors.add(action.getJvmOnNotifierBaseGroup());
            for (JvmEventListener eventsListener : service.getEventsListeners()) {
                action.getJvmOnNotifierBaseGroup().addEventListener(eventsListener);
            }
        }

        for (JvmOnMapVisitorListener visitor : visitors) {
            visitor.onStartVisit();
        }
        for (JvmOnNotifierAction action : data.getActions()) {
            JvmOnNamePathEvent event = null;
            if (action.getCondition() == null) {
                // An action with no condition always fires, with a fixed NoCondition message.
                NamePathValueConditionResult accepted = new NamePathValueConditionResult(true, JvmOnEventMessage.of("NoCondition", "NoCondition"), null);
                event = new JvmOnNamePathEvent(now, accepted.getMessages(), valuesTracker, accepted.getValues());
            } else {
                NamePathValueCondition condition = action.getCondition();
                // A condition that is not accepted produces no event for that action.
                NamePathValueConditionResult accepted = condition.accept(valuesTracker);
                if (accepted.isAccepted()) {
                    event = new JvmOnNamePathEvent(now, accepted.getMessages(), valuesTracker, accepted.getValues());
                }
            }
            if (event != null) {
                // Each fired event reaches the service listeners and its own action's group only.
                for (JvmOnMapVisitorListener visitor : visitors) {
                    if (!(visitor instanceof JvmOnNotifierBaseGroup) || visitor == action.getJvmOnNotifierBaseGroup()) {
                        visitor.onNamePathValue(event);
                    }
                }
            }
        }

        // Every listener gets onEndVisit, even when no event fired.
        for (JvmOnMapVisitorListener notifier : visitors) {
            notifier.onEndVisit(valuesTracker);
        }
        // Takes off the event listeners added above, so they do not stay on the groups after this
        // pass.
        for (JvmOnNotifierAction action : data.getActions()) {
            for (JvmEventListener eventsListener : service.getEventsListeners()) {
                action.getJvmOnNotifierBaseGroup().removeEventListener(eventsListener);
            }

        }
    }
}
