// Stand-in for the outside nuts library (not the real library): what a log message is about.
package net.obnevex.nuts.log;

public enum NMsgIntent {
    START,
    PROGRESS,
    SUCCESS,
    FAIL,
    ALERT,
    CONFIG,
    ADD,
    REMOVE,
    UPDATE
}
