// Stand-in for the outside jeep library (not the real library): the Jeep implementation.
package net.obnevex.jeep.core;

import net.obnevex.jeep.JContext;
import net.obnevex.jeep.JEvaluator;
import net.obnevex.jeep.JEvaluators;
import net.obnevex.jeep.JInvokeContext;
import net.obnevex.jeep.JNode;
import net.obnevex.jeep.JOperators;
import net.obnevex.jeep.JParsers;
import net.obnevex.jeep.JTokens;
import net.obnevex.jeep.Jeep;

public class DefaultJeep implements Jeep {
    private final JContext rootContext = new JContext(null);
    private final JTokens tokens = new JTokens();
    private final JOperators operators = new JOperators();
    private final JParsers parsers = new JParsers(this, rootContext);
    private final JEvaluators evaluators = new JEvaluators(rootContext);

    @Override
    public JTokens tokens() {
        return tokens;
    }

    @Override
    public JOperators operators() {
        return operators;
    }

    @Override
    public JParsers parsers() {
        return parsers;
    }

    @Override
    public JEvaluators evaluators() {
        return evaluators;
    }

    @Override
    public Object evaluate(String text, Object extra) {
        return evaluate(parsers.of(text).parse(), extra);
    }

    @Override
    public Object evaluate(JNode node, Object extra) {
        JContext context = new JContext(rootContext);
        JEvaluator<?> evaluator = evaluators.newEvaluator(context);
        return evaluator.evaluate(node, new JInvokeContext(context, extra));
    }
}
