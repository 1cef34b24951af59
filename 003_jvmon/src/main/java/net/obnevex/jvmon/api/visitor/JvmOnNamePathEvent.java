/*
 * Describes one event raised for a name path: its epoch-millisecond time, a possibly composite
 * message, a values tracker, the event's parameter values and a severity. Readers get plain
 * messages by exploding the composite message and keeping only those that match or are resolved.
 * The summary and the condition id list are both built from that filtered list.
 */
package net.obnevex.jvmon.api.visitor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.event.PlainJvmOnEventMessage;
import net.obnevex.jvmon.api.util.Severity;
import net.obnevex.jvmon.api.util.ValuesTracker;

public class JvmOnNamePathEvent {

    private JvmOnEventMessage messages;
    private long time;
    private ValuesTracker valuesTracker;
    private Map<JvmOnParam, Object> eventValues;
    private String severity;


    public JvmOnNamePathEvent(long time, JvmOnEventMessage messages, ValuesTracker valuesTracker, Map<JvmOnParam, Object> eventValues) {
        this(time, messages, valuesTracker, eventValues, Severity.WARNING);
    }

    public JvmOnNamePathEvent(long time, JvmOnEventMessage messages, ValuesTracker valuesTracker,
                              Map<JvmOnParam, Object> eventValues, String severity) {
        this.messages = messages;
        this.time = time;
        this.valuesTracker = valuesTracker;
        this.eventValues = eventValues;
        // A null severity falls back to WARNING, the same value the four-argument constructor
        // passes.
        this.severity = severity == null ? Severity.WARNING : severity;
    }

    /**
     * Severity of this event; {@link Severity#WARNING} when none was given
     * at construction.
     */
    public String getSeverity() {
        return severity;
    }

    public JvmOnNamePathEvent setSeverity(String severity) {
        this.severity = severity;
        return this;
    }

    public Map<JvmOnParam, Object> getEventValues() {
        return eventValues;
    }

    public ValuesTracker getValuesTracker() {
        return valuesTracker;
    }

    public Instant getDate() {
        // Converts the stored epoch milliseconds; a time of 1500 gives the instant 1.5 seconds
        // after the epoch.
        return Instant.ofEpochMilli(time);
    }

    public long getTime() {
        return time;
    }

    /**
     * Joins distinct condition ids in first-seen order with a middle dot. Messages for conditions
     * A, B, A give "A · B", and no messages give an empty string.
     */
    public String getSummary() {
        return getMessageList().stream()
                .filter(x -> x.isMatch() || x.isResolved())
                .map(x -> x.getConditionId())
                .distinct()
                .collect(Collectors.joining(" · "));
    }

    /**
     * Unlike getSummary, this keeps duplicates and order, so the same messages give [A, B, A].
     */
    public List<String> getCondIdList() {
        return getMessageList().stream()
                .filter(x -> x.isMatch() || x.isResolved())
                .map(x -> x.getConditionId())
                .collect(Collectors.toList());
    }

    public List<PlainJvmOnEventMessage> getMessageList() {
        JvmOnEventMessage m = getMessages();
        // A null message yields a new empty list instead of null, so callers can stream the result
        // directly.
        if (m != null) {
            return m.explode().stream().filter(x -> x.isMatch() || x.isResolved()).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public JvmOnEventMessage getMessages() {
        return messages;
    }
}
