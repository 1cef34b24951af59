package net.obnevex.common.util;

/**
 * Formats a double for display, e.g. the values of a plot axis.
 */
public interface DoubleFormat {

    String format(double value);
}
