package net.obnevex.jvmon.api.util;

/**
 * What a visitor tells its caller after each callback: go on with the next item, or stop the
 * whole visit.
 */
public enum JvmOnIterateOp {
    CONTINUE,
    STOP
}
