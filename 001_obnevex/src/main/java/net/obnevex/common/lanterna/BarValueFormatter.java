/*
 * Turns a bar's value, index and name into the text shown for it.
 */
package net.obnevex.common.lanterna;

public interface BarValueFormatter {
    String format(double value, int index, String name);
}
