// Stand-in for the outside jeep library (not the real library): tokenizer settings, operators,
// parsers and evaluators of one expression language.
package net.obnevex.jeep;

public interface Jeep {
    JTokens tokens();

    JOperators operators();

    JParsers parsers();

    JEvaluators evaluators();

    /**
     * Parses then evaluates; extra is given to the evaluator through JInvokeContext.getExtra().
     */
    Object evaluate(String text, Object extra);

    /**
     * Evaluates in a fresh scope under the root scope, so variables set by one evaluation do not
     * leak into the next.
     */
    Object evaluate(JNode node, Object extra);
}
