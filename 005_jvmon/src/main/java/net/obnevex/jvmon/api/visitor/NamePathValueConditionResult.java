/*
 * Read-only holder for the outcome of a name-path value condition: whether it accepted, the
 * messages produced and the values captured.
 */
package net.obnevex.jvmon.api.visitor;

import java.util.Collections;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;

public class NamePathValueConditionResult {

    private boolean accepted;
    private JvmOnEventMessage messages;
    private Map<JvmOnParam, Object> values;

    public NamePathValueConditionResult(boolean accepted, JvmOnEventMessage messages, Map<JvmOnParam, Object> values) {
        this.accepted = accepted;
        this.messages = messages;
        // A null values argument becomes an empty map, so getValues never returns null; that empty
        // map rejects modification.
        this.values = values == null ? Collections.emptyMap() : values;
    }

    public Map<JvmOnParam, Object> getValues() {
        return values;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public JvmOnEventMessage getMessages() {
        return messages;
    }
}
