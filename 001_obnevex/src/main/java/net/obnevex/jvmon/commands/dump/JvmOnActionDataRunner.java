/*
 * Declares the single run() step that carries out one pass over an action's data.
 */
package net.obnevex.jvmon.commands.dump;

public interface JvmOnActionDataRunner {

    void run();
}
