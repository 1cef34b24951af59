/*
 * Single operation turning a message string into its processed form.
 */
package net.obnevex.jvmon.api.expr;

public interface MessageEvaluator {
    String processMessage(String message);
}
