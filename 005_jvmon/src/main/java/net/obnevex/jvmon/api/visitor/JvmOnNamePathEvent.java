/*
 * Bundles one event's data: a timestamp, a message tree, a ValuesTracker and the map of values
 * that belong to this event. The getters return the stored references as given. getMessageList is
 * the only derived view: it flattens the message tree and keeps the matching messages.
 */
package net.obnevex.jvmon.api.visitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.event.PlainJvmOnEventMessage;
import net.obnevex.jvmon.api.util.ValuesTracker;

public class JvmOnNamePathEvent {

    private long time;
    private JvmOnEventMessage messages;
    private ValuesTracker valuesTracker;
    private Map<JvmOnParam, Object> eventValues;


    public JvmOnNamePathEvent(
            long time,
            JvmOnEventMessage messages,
            ValuesTracker valuesTracker,
            Map<JvmOnParam, Object> eventValues
    ) {
        this.messages = messages;
        this.time = time;
        this.valuesTracker = valuesTracker;
        this.eventValues = eventValues;
    }

    public Set<Map.Entry<JvmOnParam, Object>> getEventValueEntries() {
        return getEventValues().entrySet();
    }

    /**
     * Entries come from the tracker's allMap, not from the eventValues map used by
     * getEventValueEntries.
     */
    public Set<Map.Entry<JvmOnParam, Object>> getAllValueEntries() {
        return getValuesTracker().allMap().entrySet();
    }

    public Map<JvmOnParam, Object> getEventValues() {
        return eventValues;
    }

    public ValuesTracker getValuesTracker() {
        return valuesTracker;
    }

    public long getTime() {
        return time;
    }

    public List<PlainJvmOnEventMessage> getMessageList() {
        JvmOnEventMessage m = getMessages();
        if (m != null) {
            // explode splits the message into plain messages, and only those whose isMatch is true
            // are kept. With no message set, a new empty list is returned instead of null.
            return m.explode().stream().filter(x -> x.isMatch()).collect(Collectors.toList());
        }
        return new ArrayList<>();
    }

    public JvmOnEventMessage getMessages() {
        return messages;
    }
}
