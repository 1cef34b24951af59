/*
 * Fluent builder for a MessageEvaluator: each setter returns the builder for chaining, and build
 * produces the evaluator from the settings made.
 */
package net.obnevex.jvmon.api.expr;

import java.time.Instant;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public interface MessageEvaluatorBuilder {
    MessageEvaluatorBuilder setSkipNotFound(boolean skipNotFound);

    MessageEvaluatorBuilder setVariables(Map<String, Object> variables);

    /**
     * Variables can be given as a fixed map or as a lookup function from name to value.
     */
    MessageEvaluatorBuilder setVariables(Function<String, Object> variables);

    MessageEvaluatorBuilder setProcessDates(boolean processDates);

    enum DateMode {USER, UNSUPPORTED}

    default MessageEvaluatorBuilder setProcessDates(DateMode dateMode) {
        // USER turns date processing on; UNSUPPORTED or null turns it off.
        return setProcessDates(dateMode == DateMode.USER);
    }

    MessageEvaluatorBuilder setNowSupplier(Supplier<Instant> nowSupplier);

    MessageEvaluatorBuilder setProcessExpressions(boolean processExpressions);

    MessageEvaluator build();
}
