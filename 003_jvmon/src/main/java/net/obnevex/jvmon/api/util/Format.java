package net.obnevex.jvmon.api.util;

/**
 * Output format of a dump: PLAIN prints one "path=value" line per value, TREE prints nested
 * TSON-like blocks.
 */
public enum Format {
    PLAIN,
    TREE
}
