/*
 * Combines sub-conditions with a short-circuit OR. Sub-conditions are evaluated in order, and
 * their values are merged into one map. Evaluation returns at the first acceptance, carrying only
 * that condition's messages. If none accept, the rejection carries all their messages grouped with
 * JvmOnEventMessage.ofOr under this id.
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

public class PathValueConditionOr extends PathValueConditionAndOrBase {
    public PathValueConditionOr(String name) {
        super(name);
    }

    @Override
    public NamePathValueConditionResult accept(ValuesTracker valuesTracker) {
        List<JvmOnEventMessage> listOfListOfMessages = new ArrayList<>();
        Map<JvmOnParam,Object> values0=new LinkedHashMap<>();
        for (NamePathValueCondition cond : subConditions) {
            NamePathValueConditionResult r = cond.accept(valuesTracker);
            // Merging before the check keeps values from rejected conditions evaluated earlier in
            // the accepted result too.
            values0.putAll(r.getValues());
            if (r.isAccepted()) {
                return new NamePathValueConditionResult(true, r.getMessages(),values0);
            }
            listOfListOfMessages.add(r.getMessages());
        }
        // An empty sub-condition list reaches this line directly, so it is rejected.
        return new NamePathValueConditionResult(false,JvmOnEventMessage.ofOr(id,listOfListOfMessages.toArray(new JvmOnEventMessage[0])),values0);
    }
}
