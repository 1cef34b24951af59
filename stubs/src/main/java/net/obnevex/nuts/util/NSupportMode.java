// Stand-in for the outside nuts library (not the real library): when a feature (e.g. quoting) applies.
package net.obnevex.nuts.util;

public enum NSupportMode {
    /** always applied */
    ALWAYS,
    /** applied only where needed */
    SUPPORTED,
    /** never applied */
    NEVER
}
