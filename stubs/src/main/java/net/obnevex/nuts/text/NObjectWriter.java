// Stand-in for the outside nuts library (not the real library): something that formats objects as plain text.
package net.obnevex.nuts.text;

public interface NObjectWriter {
    /** The object as text, without colors. */
    String formatPlain(Object value);
}
