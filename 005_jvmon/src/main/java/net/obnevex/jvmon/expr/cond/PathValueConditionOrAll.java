/*
 * Combines sub-conditions with an OR that evaluates every sub-condition. Values and messages from
 * each one are always collected. The result is accepted when at least one accepts, and the OR
 * message always includes every sub-result.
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

public class PathValueConditionOrAll extends PathValueConditionAndOrBase {
    public PathValueConditionOrAll(String id) {
        super(id);
    }

    @Override
    public NamePathValueConditionResult accept(ValuesTracker valuesTracker) {
        List<JvmOnEventMessage> listOfMessages = new ArrayList<>();
        Map<JvmOnParam,Object> values0=new LinkedHashMap<>();
        // Starting at false means an empty sub-condition list is rejected.
        boolean accepted=false;
        for (NamePathValueCondition cond : subConditions) {
            NamePathValueConditionResult r = cond.accept(valuesTracker);
            values0.putAll(r.getValues());
            listOfMessages.add(r.getMessages());
            if (r.isAccepted()) {
                accepted=true;
            }
        }
        // The message is built from all results whether accepted or not, unlike the short-circuit
        // OR.
        return new NamePathValueConditionResult(accepted,JvmOnEventMessage.ofOr(id,listOfMessages.toArray(new JvmOnEventMessage[0])),values0);
    }
}
