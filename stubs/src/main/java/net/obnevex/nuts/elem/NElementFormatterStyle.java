// Stand-in for the outside nuts library (not the real library): layout styles of the element writer.
package net.obnevex.nuts.elem;

public enum NElementFormatterStyle {
    /** one line, no optional spaces */
    COMPACT,
    /** one line, a space after each separating comma */
    SIMPLE,
    /** several lines, bodies indented */
    PRETTY
}
