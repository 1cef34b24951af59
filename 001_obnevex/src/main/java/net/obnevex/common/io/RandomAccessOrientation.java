package net.obnevex.common.io;

/**
 * Reading direction of a {@link RandomAccessLineReader}.
 */
public enum RandomAccessOrientation {
    FORWARD,
    BACKWARD
}
