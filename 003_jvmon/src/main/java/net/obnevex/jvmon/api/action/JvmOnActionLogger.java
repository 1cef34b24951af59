package net.obnevex.jvmon.api.action;

/**
 * Line output of a run (standard output or a rolling file).
 */
public interface JvmOnActionLogger {

    void println(String line);

    /**
     * Opens the target, or rolls it over, when needed before writing.
     */
    void validate();
}
