// Stand-in for the outside jeep library (not the real library): makes evaluators through the
// factory set by the caller.
package net.obnevex.jeep;

import java.util.function.Function;

public class JEvaluators {
    private final JContext rootContext;
    private Function<JContext, ? extends JEvaluator<?>> factory;

    public JEvaluators(JContext rootContext) {
        this.rootContext = rootContext;
    }

    public void setFactory(Function<JContext, ? extends JEvaluator<?>> factory) {
        this.factory = factory;
    }

    public JEvaluator<?> newEvaluator() {
        return newEvaluator(rootContext);
    }

    public JEvaluator<?> newEvaluator(JContext context) {
        if (factory == null) {
            throw new IllegalStateException("no evaluator factory set");
        }
        return factory.apply(context);
    }
}
