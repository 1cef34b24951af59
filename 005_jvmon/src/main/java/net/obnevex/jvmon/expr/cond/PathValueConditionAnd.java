/*
 * Combines sub-conditions with a short-circuit AND. Each sub-condition inherited from
 * PathValueConditionAndOrBase is evaluated in order against the same ValuesTracker, and their
 * values are merged. Evaluation stops at the first rejection. On success, every sub-condition's
 * messages are grouped under this condition's id with JvmOnEventMessage.ofAnd.
 */
package net.obnevex.jvmon.expr.cond;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.NamePathValueCondition;
import net.obnevex.jvmon.api.visitor.NamePathValueConditionResult;

public class PathValueConditionAnd extends PathValueConditionAndOrBase {
    public PathValueConditionAnd(String name) {
        super(name);
    }

    @Override
    public NamePathValueConditionResult accept(ValuesTracker valuesTracker) {
        Map<JvmOnParam,Object> values0=new LinkedHashMap<>();
        List<JvmOnEventMessage> listOfListOfMessages = new ArrayList<>();
        for (NamePathValueCondition cond : subConditions) {
            NamePathValueConditionResult r = cond.accept(valuesTracker);
            // Values are merged before the acceptance check, so a rejected result still carries
            // values from every condition evaluated up to that point; a repeated key takes the
            // later value.
            values0.putAll(r.getValues());
            if (!r.isAccepted()) {
                // A rejection reports only the failing sub-condition's messages, not a combined
                // AND message.
                return new NamePathValueConditionResult(false, r.getMessages(),values0);
            }
            listOfListOfMessages.add(r.getMessages());
        }
        // With no sub-conditions the loop never runs, so the result is accepted with an empty AND
        // message.
        return new NamePathValueConditionResult(true, JvmOnEventMessage.ofAnd(id,listOfListOfMessages.toArray(new JvmOnEventMessage[0])),values0);
    }

}
