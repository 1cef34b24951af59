// Stand-in for the outside jeep library (not the real library): evaluates parse trees; T is the
// type of the extra object the caller passes.
package net.obnevex.jeep;

public interface JEvaluator<T> {
    Object evaluate(JNode node, JInvokeContext context);
}
