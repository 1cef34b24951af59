// Stand-in for the outside nuts library (not the real library): how a path is opened for writing.
package net.obnevex.nuts.io;

public enum NPathOption {
    APPEND,
    CREATE
}
