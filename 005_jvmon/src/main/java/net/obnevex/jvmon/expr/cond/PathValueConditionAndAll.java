/*
 * Combines sub-conditions with an AND that never stops early. Every sub-condition is evaluated
 * even after one rejects, so all values and messages are collected. The result is accepted only if
 * none of them rejected.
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

public class PathValueConditionAndAll extends PathValueConditionAndOrBase {
    public PathValueConditionAndAll(String id) {
        super(id);
    }

    @Override
    public NamePathValueConditionResult accept(ValuesTracker valuesTracker) {
        Map<JvmOnParam,Object> values0=new LinkedHashMap<>();
        List<JvmOnEventMessage> listOfListOfMessages = new ArrayList<>();
        // Starting at true means an empty sub-condition list is accepted.
        boolean accepted=true;
        for (NamePathValueCondition cond : subConditions) {
            NamePathValueConditionResult r = cond.accept(valuesTracker);
            values0.putAll(r.getValues());
            listOfListOfMessages.add(r.getMessages());
            if (!r.isAccepted()) {
                accepted=false;
            }
        }
        // Unlike the short-circuit AND, the combined AND message is returned whether or not the
        // result is accepted.
        return new NamePathValueConditionResult(accepted, JvmOnEventMessage.ofAnd(id,listOfListOfMessages.toArray(new JvmOnEventMessage[0])),values0);
    }
}
