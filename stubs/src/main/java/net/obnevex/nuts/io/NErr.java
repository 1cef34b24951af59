// Stand-in for the outside nuts library (not the real library): prints to System.err (messages as their text, other objects as TSON).
package net.obnevex.nuts.io;

public final class NErr {
    private NErr() {
    }

    public static void println(Object o) {
        System.err.println(NPrintHelper.format(o));
    }

    public static void print(Object o) {
        System.err.print(NPrintHelper.format(o));
        System.err.flush();
    }
}
